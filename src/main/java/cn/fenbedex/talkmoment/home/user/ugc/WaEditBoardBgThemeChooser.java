/*
 * Panel for choosing a background theme for a text board area: a 44dp header with a title and a
 * close button, then a five-column grid of round swatches. The theme list is fetched as the JSON
 * "list" array and kept in the static cachedThemes. That cache is shared by every instance and by
 * the static loadLastTheme, so once it is filled no further request is made. show(area) sets the
 * target area, and tapping a swatch passes the theme's colors, bg_url and id to that area's
 * setTheme. loadLastTheme returns the cached theme whose id matches the int in lastThemeStore, or
 * the first theme if none matches.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.PreferenceStore;
import unnamed.StringUtils;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class WaEditBoardBgThemeChooser extends FrameLayout {

    /**
     * Shared across instances and written by both network callbacks. A non-empty list skips the
     * request in loadThemes and loadLastTheme.
     */
    private static List<JSONObject> cachedThemes;

    /**
     * The title, the close button and the divider all sit inside this band; the grid starts below
     * it.
     */
    private final int headerHeight = UiUtils.dpToPxRounded(44);

    private TextView titleView;
    private ImageView closeButton;
    private View dividerView;
    private WaRecycleView<JSONObject> themeList;
    private WaRecycleAdapter<JSONObject, ?> themeAdapter;

    private final int columnCount = 5;

    /**
     * The area that receives a chosen theme. While it is null, taps on swatches do nothing.
     */
    private WaEditUGCView.WaEditBoardArea boardArea;

    public WaEditBoardBgThemeChooser(@NonNull Context context) {
        super(context);

        this.setBackgroundColor(0xFFffffff);

        titleView = new TextView(context);
        titleView.setTextSize(14);
        titleView.setTextColor(0xFF808080);
        titleView.setText("选择彩笺样式");
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        this.addView(titleView);

        closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.close_bg_theme);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the panel; unlike hide(), it keeps boardArea.
                WaEditBoardBgThemeChooser.this.setVisibility(GONE);
            }
        });
        this.addView(closeButton);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0xFFeef1f5);
        this.addView(dividerView);

        themeList = new WaRecycleView<JSONObject>(context) {
            @Override
            protected WaBaseRecycleItem<JSONObject> getItemView(ViewGroup parent, int viewType) {
                return new ThemeItem(this.getContext());
            }
        };
        // The decoration below uses the same columnCount to turn an item's index into its row.
        themeList.setLayoutManager(new GridLayoutManager(context, columnCount));
        themeList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                WaBaseRecycleItem item = (WaBaseRecycleItem) view;
                // The item's position is looked up from its bound model in the adapter, not from
                // the RecyclerView.
                int offset = themeAdapter.indexOf(item.mModel);

                int aw = UiUtils.dpToPxFloat(3.5f);
                int ah = UiUtils.dpToPx(7);
                int bw = UiUtils.dpToPxFloat(3.5f);
                int bh = UiUtils.dpToPx(7);

                // the first and the last row get extra vertical spacing
                int row = offset / columnCount;
                if (row == 0) {
                    ah = UiUtils.dpToPxRounded(16);
                } else if (row == ((themeAdapter.getItemCount() - 1) / columnCount)) {
                    bh = UiUtils.dpToPxRounded(16);
                }

                outRect.set(aw, ah, bw, bh);

            }
        });

        // 12.5dp of padding plus an item's 3.5dp side inset puts the outer swatches 16dp from the
        // panel edges.
        themeList.setPadding(UiUtils.dpToPxFloat(12.5f), 0, UiUtils.dpToPxFloat(12.5f), 0);
        this.addView(themeList);
        // This must be set before loadThemes below, which fills the grid through it.
        themeAdapter = themeList.getAdapter();

        themeList.setOnItemClickListener(new WaRecycleView.OnItemClickListener<JSONObject>() {
            @Override
            public void onItemClick(JSONObject item, View view) {
                if (boardArea != null) {

                    // The JSON opt getters return an empty string or 0 when a key is missing, so
                    // setTheme always gets non-null values.
                    String bg = item.optString("bg_color");
                    String text = item.optString("text_color");
                    String bgUrl = item.optString("bg_url");
                    int id = item.optInt("id");
                    boardArea.setTheme(text, bg, bgUrl, id);

                }
            }
        });
        this.loadThemes();

    }

    /**
     * A later swatch tap applies its theme to the given area; hide() clears the area again.
     */
    public void show(WaEditUGCView.WaEditBoardArea area) {
        boardArea = area;
        this.setVisibility(VISIBLE);
    }

    public void hide() {
        boardArea = null;
        this.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title is measured unspecified, the close button as a 44dp square and the divider
        // 0.5dp tall. The grid gets the full height minus the header.
        titleView.measure(0, 0);
        UiUtils.measureSquare(closeButton, headerHeight);
        UiUtils.measureExact(dividerView, width, UiUtils.dpToPxFloat(0.5f));
        UiUtils.measureExact(themeList, width, height - headerHeight);

        this.setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The title is 16dp from the left and the close button 2dp from the right, both centred in
        // the header. The divider sits on the header's bottom edge.
        UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(16), (headerHeight - titleView.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(closeButton, this.getMeasuredWidth() - closeButton.getMeasuredWidth() - UiUtils.dpToPxRounded(2), (headerHeight - closeButton.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(dividerView, 0, headerHeight - dividerView.getMeasuredHeight());
        UiUtils.layoutAt(themeList, 0, headerHeight);

    }

    class ThemeItem extends WaBaseRecycleItem<JSONObject> {

        private int mWidth;
        private int mHeight;

        private ImageView mBg;

        public ThemeItem(@NonNull Context context) {
            super(context);

            // Every swatch is a fixed 60dp square, whatever the grid offers.
            mWidth = UiUtils.dpToPxRounded(60);
            mHeight = UiUtils.dpToPxRounded(60);

            mBg = new ImageView(context);
            mBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.addView(mBg);

        }

        @Override
        protected void onModelChanged(JSONObject model) {
            String color = model.optString("bg_color");
            // The swatch reads bg_color and color_url, while a tap applies bg_url. bg_color must
            // be a string Color.parseColor accepts, or that call throws.
            String url = model.optString("color_url");

            // The 6dp rounded color fill is the item background, so the swatch shows its color
            // even with no image.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPxRounded(6));
            drawable.setColor(Color.parseColor(color));
            this.setBackground(drawable);

            if (StringUtils.isNotEmpty(url)) {

                RequestOptions options = new RequestOptions();
                // Images are kept in the disk cache as decoded resources and cropped to a circle
                // inside the 60dp square.
                options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                options.circleCrop();

                // When ClickGuard.isContextDestroyed is true, the image load is skipped and only the
                // colored background shows.
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }

                Glide.with(this.getContext()).load(url).apply(options).into(mBg);

            } else {
                // Without a URL, any pending load is cancelled and the image cleared, so a
                // recycled swatch does not keep the previous theme's picture.
                if (!ClickGuard.isContextDestroyed(getContext())) {
                    Glide.with(this.getContext()).clear(mBg);
                }
                mBg.setImageDrawable(null);
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            UiUtils.measureExact(mBg, mWidth, mHeight);
            this.setMeasuredDimension(mWidth, mHeight);

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            UiUtils.layoutAt(mBg, 0, 0);

        }

    }

    public void loadThemes() {

        // A non-empty cache fills the grid at once, with no request.
        if (cachedThemes != null && cachedThemes.size() > 0) {
            themeAdapter.replaceWith(cachedThemes);
            return;
        }

        ApiClient.getUncached("https://api.service.example/group/text/lego/style/get", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String s) {
                // A reply that is not JSON, or has no "list" array, leaves the grid and the cache
                // unchanged.
                if (ClickGuard.isJson(s)) {
                    JSONObject jsonObject = ClickGuard.parseObject(s);
                    JSONArray subObjects = jsonObject == null ? null : jsonObject.optJSONArray("list");
                    if (subObjects == null) {
                        return;
                    }

                    final List<JSONObject> themes = new ArrayList<>();
                    for (int i = 0; i < subObjects.length(); ++i) {
                        // optJSONObject adds a null for any entry in the array that is not an
                        // object.
                        themes.add(subObjects.optJSONObject(i));
                    }
                    cachedThemes = themes;

                    // post runs the adapter update on this view's UI thread.
                    WaEditBoardBgThemeChooser.this.post(new Runnable() {
                        @Override
                        public void run() {
                            themeAdapter.replaceWith(themes);
                        }
                    });
                }
            }
        });

    }

    public static PreferenceStore lastThemeStore(Context context) {
        // Each call builds a new PreferenceStore over the "text_board_last_theme" key;
        // loadLastTheme reads its int as a theme id.
        return new PreferenceStore(context, "text_board_last_theme", 1, 0);
    }

    /**
     * The stored id picks the theme, and the first theme is the fallback. For example, with cached
     * ids 3, 7 and 9, a stored 7 gives theme 7 and a stored 5 gives theme 3. When the cache is
     * filled, the callback runs at once on the calling thread.
     */
    public static void loadLastTheme(Context context, final ResultCallback<JSONObject> callback) {

        final PreferenceStore store = WaEditBoardBgThemeChooser.lastThemeStore(context);

        if (cachedThemes != null && cachedThemes.size() > 0) {
            JSONObject defaultTheme = cachedThemes.get(0);
            for (JSONObject theme : cachedThemes) {
                if (theme.optInt("id") == store.getInt()) {
                    defaultTheme = theme;
                    break;
                }
            }
            callback.onResult(defaultTheme);
            return;
        }

        ApiClient.getUncached("https://api.service.example/group/text/lego/style/get", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String s) {
                if (ClickGuard.isJson(s)) {
                    JSONObject jsonObject = ClickGuard.parseObject(s);
                    JSONArray subObjects = jsonObject == null ? null : jsonObject.optJSONArray("list");
                    if (subObjects == null) {
                        return;
                    }

                    List<JSONObject> themes = new ArrayList<>();
                    for (int i = 0; i < subObjects.length(); ++i) {
                        themes.add(subObjects.optJSONObject(i));
                    }
                    cachedThemes = themes;

                    // The callback is posted through TalkUiManager only when the list is
                    // non-empty. A failed request or an empty list never calls it.
                    if (cachedThemes.size() > 0) {
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                JSONObject theme = cachedThemes.get(0);
                                for (JSONObject theme2 : cachedThemes) {
                                    if (theme2.optInt("id") == store.getInt()) {
                                        theme = theme2;
                                        break;
                                    }
                                }
                                callback.onResult(theme);
                            }
                        });
                    }
                }
            }
        });

    }

}
