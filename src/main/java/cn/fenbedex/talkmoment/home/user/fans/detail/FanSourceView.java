/*
 * Builds a screen that lists a fan group's content sources, grouped by source key, and lets the
 * user add or remove entries. The constructor fetches the group's relation object and parses its
 * "source" field, a JSON string, into the shared source object. It then builds one section per
 * key: a header with an add button, the entry rows, and a trailing shadow. Adding or removing goes
 * through a key-specific picker or an input dialog, edits source in place, writes it back as a
 * string into response and posts the whole response. Rows are added or removed only in the success
 * callback. Callbacks passed to loadRelation, saveSource and postSource report success through
 * onError with a null exception.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.InputDialog;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * Lays out a title bar across the top and a scroll view filling the rest. Every section is a
 * vertical LinearLayout inside sectionContainer, which the scroll view wraps.
 */
public class FanSourceView extends ViewGroup {

    private ScrollView scrollView;
    private TitleBar2 headerBar;
    private LinearLayout sectionContainer;

    /**
     * Supplies groupId for the load URL and is handed to each picker that is opened from a
     * header's add button.
     */
    private FansGroup fansGroup;
    /**
     * The whole relation object from the server. Each save posts it back in full, with only its
     * "source" field replaced by the current source serialized as a string.
     */
    private JSONObject response = new JSONObject();
    /**
     * Parsed copy of response's "source" string: each key maps to a JSONArray of raw entries. The
     * pickers receive this same object, and bind, unbind, delete and the add dialog all change it
     * in place.
     */
    private JSONObject source = new JSONObject();
    /**
     * Keys that got a section in the constructor loop; an empty key is never added.
     */
    private ArrayList<String>sourceKeys = new ArrayList<>();


    public FanSourceView(@NonNull Context context, FansGroup fansGroup) {
        super(context);
        this.fansGroup = fansGroup;
        setBackgroundColor(0xFFE5E5E5);

        scrollView = new ScrollView(getContext());
        addView(scrollView);

        // Sections stack vertically inside the scroll view, so a long list scrolls under the fixed
        // title bar.
        sectionContainer = new LinearLayout(getContext());
        sectionContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(sectionContainer);

        headerBar = new TitleBar2(getContext());
        headerBar.setTitle("管理内容源");
        addView(headerBar);

        // This is paired with hideProgress in the callback, which runs once the relation has
        // loaded or the load has failed.
        TalkUiManager.getInstance().showProgress();
        // Sections are built only inside this callback, so until it runs the container stays empty
        // and only the title bar shows.
        loadRelation(new ArgErrorCallback<JSONObject>() {
            @Override
            public void onError(Exception e, JSONObject relation) {
                TalkUiManager.getInstance().hideProgress();
                if (relation == null) {
                    TalkUiManager.getInstance().showDarkToast("加载失败");
                    return;
                }
                // Kept so that later saves can post the full object back with only "source"
                // changed.
                response = relation;

                try {
                    // The source map travels as a JSON string, not as a nested object. optString
                    // gives an empty string when the field is missing, and the next line turns
                    // that into an empty object.
                    String sourceStr = response.optString("source");

                    source = sourceStr.isEmpty() ? new JSONObject() : new JSONObject(sourceStr);
                    // isNull is true both for a missing key and for a JSON null. After these six
                    // checks each of these keys maps to a value and gets a section, and the bind
                    // methods can read its array back with optJSONArray.
                    if (source.isNull("weiboU")) {
                        source.put("weiboU", new JSONArray());
                    }
                    if (source.isNull("xinbang")){
                        source.put("xinbang", new JSONArray());
                    }
                    if (source.isNull("tieba")) {
                        source.put("tieba", new JSONArray());
                    }
                    if (source.isNull("paopao")) {
                        source.put("paopao", new JSONArray());
                    }
                    if (source.isNull("buluo")) {
                        source.put("buluo", new JSONArray());
                    }
                    if (source.isNull("bilibiliT")) {
                        source.put("bilibiliT", new JSONArray());
                    }

                    // Builds one section per key in iteration order, including keys beyond the six
                    // above. Any exception in this block is swallowed, so sections built before
                    // the failure stay on screen and later ones are never built.
                    for (Iterator<String> iterKey = source.keys(); iterKey.hasNext(); ) {
                        String key = iterKey.next();
                        if(!key.isEmpty()){
                            addSection(source, key);
                            sourceKeys.add(key);
                        }
                    }

                    if(!sourceKeys.contains("weiboU")){
                        addSection(source, "weiboU");
                    }

                } catch (Exception exc) {
                }
            }
        });
    }

    /**
     * Builds a section in this order: header, shadow, then the items, which addItem inserts just
     * before the shadow. For example, with two items the children end up as header, item 0, item
     * 1, shadow.
     */
    private void addSection(JSONObject response, String key) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        sectionContainer.addView(section);

        // Null when the key is missing or its value is not an array. The loop below then throws on
        // length(), and the section keeps only its header and shadow.
        JSONArray itemArray = response.optJSONArray(key);

        // The raw key becomes the header title. The header's add button later dispatches on this
        // exact text.
        SourceHeaderView header = new SourceHeaderView(getContext());
        header.setTitle(key);
        section.addView(header);

        // An 8dp fading strip under the last row, with a 12dp gap before the next section.
        View shadow = new View(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);                                  // 标明渐变的方向，垂直由上而下渐变
        background.setColors(new int[]{Color.argb(0x1a, 0, 0, 0), 0x00000000});                          // 设置起点和终点的颜色
        shadow.setBackground(background);
        LinearLayout.LayoutParams shadowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPxRounded(8));
        shadowParams.bottomMargin = UiUtils.dpToPxRounded(12);
        section.addView(shadow, shadowParams);

        // An entry that cannot be read stops the loop, and the entries before it stay added.
        try {
            for (int i=0; i<itemArray.length(); i++) {
                String item = itemArray.getString(i);
                addItem(section, key, item);
            }
        } catch (Exception exc) {
        }

    }

    /**
     * Builds one row for a raw entry of the given type, showing the name FansTagUtils.extractName
     * returns for it. For weiboU entries, a click opens a search picker seeded with a link built
     * from the entry's uid or, when there is no uid, from the name.
     */
    private void addItem(LinearLayout section, String type, String item) {
        String name = FansTagUtils.extractName(item);
        SourceItemView itemView = new SourceItemView(getContext(),type);
        itemView.showText(name);
        if (type.equals("weiboU")) {
            String uid = extractWeiboUid(item);
            // A null or empty uid means the item carries no uid, so the row opens a search by its
            // shown name instead of a profile.
            if (!TextUtils.isEmpty(uid)) {
                itemView.bindItemClick("http://m.weibo.com/u/" + uid);
            } else {
                itemView.bindItemClick("https://m.weibo.cn/search?containerid=100103type=1&q=" + URLEncoder.encode(name));
            }
        }
        // Inserts before the last child, which is the section's shadow, so rows stay between
        // header and shadow in insertion order. Trace: a section holding only header and shadow
        // has 2 children, so the first row goes to index 1 and the next to index 2.
        section.addView(itemView, section.getChildCount() - 1);
    }

    /**
     * Removes the row for a raw entry by comparing shown text with the name extracted from the
     * entry, the same way addItem set that text. The header and shadow are skipped by the type
     * check, and if no row matches nothing changes.
     */
    private void removeItem(LinearLayout section, String item) {
        String name = FansTagUtils.extractName(item);

        for (int i = 0; i < section.getChildCount(); i++) {
            View child = section.getChildAt(i);
            if (!(child instanceof SourceItemView)) {
                continue;
            }
            SourceItemView itemView = (SourceItemView) child;

            // The comparison is exact and the loop stops at the first hit. When two entries share
            // a name, only the earliest row is removed.
            if (itemView.textView.getText().toString().equals(name)) {
                section.removeView(child);
                break;
            }
        }
    }

    /**
     * The callback's onError carries the "result" object with a null exception when the reply
     * parses and contains a "result" object. Otherwise it is called with the exception and null.
     */
    private void loadRelation(ArgErrorCallback<JSONObject> callback){
        // The ApiClient exception argument is not read here. Which branch runs depends only on
        // whether the reply parses and holds a "result" object.
        ApiClient.get("http://api.service.example/bee/ghost/getRelation?group_id=" + fansGroup.groupId,
                new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String response) {
                        try {
                            JSONObject jsonResult = new JSONObject(response);
                            JSONObject result = jsonResult.getJSONObject("result");

                            // A "result" that is present but is not an object makes getJSONObject
                            // throw, which takes the catch path with a null relation.
                            callback.onError(null, result);
                        } catch (Exception ee) {
                            callback.onError(ee, null);
                        }
                    }
                });
    }

    /**
     * Serializes source into response's "source" field as a string, matching how the constructor
     * parsed it, and then posts. The callback runs only through postSource. If the put throws, the
     * stack trace is printed, nothing is posted and the callback never runs.
     */
    private void saveSource(JSONObject source, ErrorCallback callback) {
        try {
            response.put("source", source.toString());

            postSource(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the entire response object. The callback runs with a null exception only when the
     * post reports no exception and the reply has err_no 0.
     */
    private void postSource(ErrorCallback callback) {
        // The body is the whole current response object, so fields other than "source" go back
        // with their loaded values.
        ApiClient.postNoRetry("http://api.service.example/bee/ghost/brick/post",
                response.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String response) {
                        // Starts at -1 so that a reply which does not parse counts as a failure. A
                        // reply that parses but lacks err_no gets 0 from optInt and counts as a
                        // success.
                        int errNo = -1;
                        try {
                            errNo = new JSONObject(response).optInt("err_no");
                        } catch (Exception ee) {
                        }
                        // On failure the caller's callback is never invoked. Callers that add or
                        // remove rows there leave the screen unchanged and only the failure toast
                        // appears.
                        if (e != null || errNo != 0) {
                            TalkUiManager.getInstance().showDarkToast("保存失败");
                            return;
                        }
                        callback.onError(null);
                    }
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full width and height the parent offers.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar is measured first because the scroll view gets whatever height it leaves.
        // For example, a 1920px tall view with a 144px title bar gives the scroll view 1776px.
        headerBar.measure(viewWidth, 0);
        UiUtils.measureExact(scrollView, viewWidth, viewHeight - headerBar.getMeasuredHeight());

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(headerBar, 0, 0);
        // The scroll view starts at the title bar's bottom edge, matching the height taken off it
        // in onMeasure.
        UiUtils.layoutAt(scrollView, 0, headerBar.getBottom());
    }

    /**
     * Returns the "uid" string of a raw entry. It is empty when the entry is a JSON object without
     * uid, and null when the entry does not parse as a JSON object.
     */
    private String extractWeiboUid(String rawJson) {
        try {
            JSONObject constructedJson = new JSONObject(rawJson);
            return constructedJson.optString("uid");
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Header row of a section, titled with the source key. The add button finds its section
     * through getParent(), which works because addSection adds the header directly to the section.
     */
    private class SourceHeaderView extends ViewGroup {

        private TextView titleView;
        private TextView addButton;
        private View divider;

        public SourceHeaderView(Context context) {
            super(context);
            setBackgroundColor(0xFF117BFD);

            titleView = new TextView(getContext());
            titleView.setTextSize(14);
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            addView(titleView);

            addButton = new TextView(getContext());
            addButton.setTextSize(14);
            addButton.setText("添加");
            addButton.setTextColor(0xFFFFFFFF);
            addButton.setGravity(Gravity.CENTER);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dispatch is by the title text, which is the raw key. The six known keys open
                    // their own pickers and pass the section, so that rows can later be added to
                    // it or removed from it.
                    if(titleView.getText().toString().equals("weiboU")) {
                        LinearLayout section = (LinearLayout) getParent();
                        openWeiboPicker(section, fansGroup);
                    }else if (titleView.getText().toString().equals("xinbang")) {
                        LinearLayout section = (LinearLayout) getParent();
                        openXinbangPicker(section, fansGroup);
                    }else if (titleView.getText().toString().equals("tieba")){
                        LinearLayout section = (LinearLayout) getParent();
                        openTiebaPicker(section, fansGroup);
                    }else if (titleView.getText().toString().equals("paopao")){
                        LinearLayout section = (LinearLayout) getParent();
                        openPaopaoPicker(section, fansGroup);
                    }else if (titleView.getText().toString().equals("buluo")) {
                        LinearLayout section = (LinearLayout) getParent();
                        openBuluoPicker(section, fansGroup);
                    }else if (titleView.getText().toString().equals("bilibiliT")){
                        LinearLayout section = (LinearLayout) getParent();
                        openBilibiliPicker(section, fansGroup);
                    }else {
                        // Any other key gets a free-text dialog whose hint is the key followed by
                        // a suffix. The typed text is stored raw in that key's array.
                        final InputDialog dialog = TalkUiManager.getInstance().showDialog(getContext(), "", null);
                        dialog.setHint(titleView.getText() + "源");
                        dialog.getActionButton().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final String text = dialog.getText();

                                // Falls back to a new array if the key's value is missing or is
                                // not an array. The put below stores the array under the key
                                // either way.
                                JSONArray items = source.optJSONArray(titleView.getText().toString());
                                if (items == null) {
                                    items = new JSONArray();
                                }
                                // The text is appended as typed, with no check for an empty string
                                // or a duplicate.
                                items.put(text);

                                try {
                                    source.put(titleView.getText().toString(), items);
                                    saveSource(source, new ErrorCallback() {
                                        @Override
                                        public void onError(Exception exc) {

                                            // The row is added only after a successful save. It
                                            // shows the typed text as it is, not through
                                            // FansTagUtils.extractName, and it gets no click
                                            // action unless the key is one SourceItemView handles.
                                            LinearLayout section = (LinearLayout) getParent();
                                            SourceItemView itemView = new SourceItemView(getContext(),titleView.getText().toString());
                                            itemView.showText(text);
                                            section.addView(itemView, section.getChildCount() - 1);
                                        }
                                    });
                                } catch (Exception exc) {
                                }


                                // Keyboard and dialog close as soon as saveSource returns,
                                // whatever its outcome. A failed save is then shown only through
                                // the failure toast.
                                TalkUiManager.getInstance().hideKeyboard();
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
            addView(addButton);

            divider = new View(getContext());
            divider.setBackgroundColor(0x00000000);
            addView(divider);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Fixed 48dp height, whatever height the parent offers.
            int viewHeight = UiUtils.dpToPxRounded(48);

            UiUtils.measureExact(titleView, viewWidth, viewHeight);
            UiUtils.measureExact(divider, viewWidth, UiUtils.dpToPxRounded(1));
            // A 64dp wide tap target at the right edge. The title spans the full width beneath it,
            // so a long key can run under the button.
            UiUtils.measureExact(addButton, UiUtils.dpToPxRounded(64), viewHeight);

            setMeasuredDimension(viewWidth, viewHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(16), 0);
            UiUtils.layoutAt(addButton, getMeasuredWidth() - addButton.getMeasuredWidth(), 0);
            // The transparent 1dp divider sits on the bottom edge. At 48dp tall it starts at 47dp.
            UiUtils.layoutAt(divider, 0, getMeasuredHeight() - UiUtils.dpToPxRounded(1));
        }

    }

    /**
     * One entry row with a name and a delete icon. Its click action depends on the type: the
     * constructor sets it, or for weiboU, bindItemClick sets it later.
     */
    private class SourceItemView extends ViewGroup {
        private TextView textView;
        private ImageView deleteButton;
        private View divider;
        /**
         * The source key whose array deleteSource edits.
         */
        private String sourceType;

        public SourceItemView(Context context, String sourceType) {
            super(context);

            this.sourceType = sourceType;

            setBackgroundColor(0xFFFFFFFF);

            textView = new TextView(getContext());
            textView.setTextSize(16);
            textView.setTextColor(0xFF424242);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            addView(textView);

            deleteButton = new ImageView(getContext());
            deleteButton.setImageResource(R.drawable.delete_grey);
            // Deletion asks for confirmation first. Only the popup's ok listener runs
            // deleteSource, with the row's text at that moment.
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TalkUiManager.getInstance().createActionPopup().setContentText("确定要删除吗")
                            .setOkClickListener(new ErrorCallback() {
                                @Override
                                public void onError(Exception exc) {
                                    deleteSource(textView.getText().toString());
                                }
                            }).show();
                }
            });
            addView(deleteButton);

            divider = new View(getContext());
            divider.setBackgroundColor(0x00000000);
            addView(divider);

            // xinbang rows fetch a link, then open a search view or, when no link comes back, the
            // picker. tieba rows open a search view with a built URL, and paopao rows open one
            // with the name. buluo rows only show a toast, and other types, bilibiliT among them,
            // get no click action here.
            if (sourceType.equals("xinbang")) {
                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TalkUiManager.getInstance().showProgress();
                        // Progress shows until the fetch callback runs, and that callback hides it
                        // whether or not a link came back.
                        FansTagUtils.fetchWeixinLink(textView.getText().toString(), new ArgErrorCallback<String>() {
                            @Override
                            public void onError(Exception exc, String link) {
                                TalkUiManager.getInstance().hideProgress();
                                LinearLayout section = (LinearLayout) getParent();

                                if(link != null) {
                                    openXinbangSearch(section, link);
                                }else {
                                    openXinbangPicker(section, fansGroup);
                                }
                            }
                        });
                    }
                });
            }else if (sourceType.equals("tieba")){
                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String tiebaName = textView.getText().toString();
                        // Drops one trailing 吧 character before encoding, so a row shown as "abc吧"
                        // searches for "abc". A name without it is used unchanged.
                        tiebaName = tiebaName.endsWith("吧")? tiebaName.substring(0, tiebaName.length()-1) : tiebaName;
                        String urlString = "https://tieba.baidu.com/f?kw=" + URLEncoder.encode(tiebaName);
                        LinearLayout section = (LinearLayout) getParent();
                        openTiebaSearch(section, urlString);
                    }
                });
            }else if (sourceType.equals("paopao")) {
                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String paopaoName = textView.getText().toString();
                        LinearLayout section = (LinearLayout) getParent();
                        openPaopaoSearch(section, paopaoName);
                    }
                });
            }else if (sourceType.equals("buluo")) {
                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TalkUiManager.getInstance().showResultToast("暂不支持打开");
                    }
                });
            }
        }

        public void showText(String text) {
            textView.setText(text);
        }

        /**
         * Replaces any click listener the row had. The given URL, built by addItem from a uid or a
         * name, is passed on to openWeiboSearch together with this row's section.
         */
        public void bindItemClick(final String text) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout section = (LinearLayout) getParent();
                    openWeiboSearch(section, text);
                }
            });
        }

        /**
         * Removes the first entry of this row's type whose extracted name equals deleteText, and
         * then posts. The row detaches itself only after the post succeeds.
         */
        public void deleteSource(String deleteText){
            Logger2.debug("dev:" + String.valueOf(response));

            try {
                // If this type has no array, length() throws, and the catch ends the delete with
                // no post.
                JSONArray items = source.optJSONArray(sourceType);
                for (int i = 0; i < items.length(); i++) {
                    String name = FansTagUtils.extractName(items.getString(i));
                    if (name.equals(deleteText)) {
                        // JSONArray.remove exists only from API 19 (KITKAT). Below that, nothing
                        // is removed and the loop keeps scanning, yet the post below still runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            items.remove(i);
                            break;
                        }
                    }
                }
                // This runs even when no entry matched, in which case the source is posted
                // unchanged.
                response.put("source", source.toString());
                Logger2.debug("dev:new :" + String.valueOf(response));

                postSource(new ErrorCallback() {
                    @Override
                    public void onError(Exception exc) {
                        TalkUiManager.getInstance().showDarkToast("删除成功");
                        // Detaches this row from its section. The entry had already been taken out
                        // of the in-memory source before the post.
                        UiUtils.detachFromParent(SourceItemView.this);
                    }
                });
            }catch (Exception e) {
            }
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = UiUtils.dpToPxRounded(48);

            // The text starts 16dp in and stops 48dp short of the right edge. That is 8dp before
            // the 24dp icon, which sits 16dp in from the right.
            UiUtils.measureExact(textView, viewWidth - UiUtils.dpToPxRounded(64), viewHeight);
            UiUtils.measureSquare(deleteButton, UiUtils.dpToPxRounded(24));
            UiUtils.measureExact(divider, viewWidth, UiUtils.dpToPxRounded(1));

            setMeasuredDimension(viewWidth, viewHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(textView, UiUtils.dpToPxRounded(16), 0);
            // Centers the icon vertically. At 48dp tall with a 24dp icon the top offset is 12dp,
            // for example 36px at 3px per dp.
            UiUtils.layoutAt(deleteButton, getMeasuredWidth() - deleteButton.getMeasuredWidth() - UiUtils.dpToPxRounded(16), (getMeasuredHeight() - deleteButton.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(divider, 0, getMeasuredHeight() - UiUtils.dpToPxRounded(1));
        }
    }

    /**
     * Appends the raw entry to the weiboU array before saving, so that saveSource serializes it.
     * The row appears only if the post succeeds. The bind methods below follow the same steps,
     * each with its own key.
     */
    private void bindWeiboUser(final LinearLayout section, final String weiboRaw) {
        source.optJSONArray("weiboU").put(weiboRaw);
        saveSource(source, new ErrorCallback() {
            @Override
            public void onError(Exception exc) {
                TalkUiManager.getInstance().showDarkToast("绑定成功");
                addItem(section, "weiboU", weiboRaw);
            }
        });
    }

    /**
     * Removes the entry at the index FansTagUtils.indexOfWeibo reports, saves, and on success
     * removes the matching row. The whole step is skipped below API 19, where JSONArray.remove
     * does not exist. The other unbind methods share this shape.
     */
    private void unbindWeiboUser(final LinearLayout section, final String weiboRaw) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            source.optJSONArray("weiboU").remove(FansTagUtils.indexOfWeibo(source, weiboRaw));
            saveSource(source, new ErrorCallback() {
                @Override
                public void onError(Exception exc) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    removeItem(section, weiboRaw);
                }
            });
        }
    }

    /**
     * Opens the picker for the group over the shared source. Its first callback binds a raw entry
     * into this section and its second unbinds one.
     */
    private void openWeiboPicker(final LinearLayout section, FansGroup fansGroup) {
        WeiboPicker weiboPicker = new WeiboPicker(getContext(), fansGroup, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String weiboRaw) {
                bindWeiboUser(section, weiboRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String weiboRaw) {
                unbindWeiboUser(section, weiboRaw);
            }
        });
        TalkUiManager.getInstance().showView(weiboPicker);
    }

    /**
     * Same wiring as openWeiboPicker, but the picker is built from the URL passed by bindItemClick
     * instead of from the group.
     */
    private void openWeiboSearch(final LinearLayout section, String text) {
        WeiboPicker weiboPicker = new WeiboPicker(getContext(), text, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String weiboRaw) {
                bindWeiboUser(section, weiboRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String weiboRaw) {
                unbindWeiboUser(section,weiboRaw);
            }
        });
        TalkUiManager.getInstance().showView(weiboPicker);
    }

    /**
     * Same steps as bindWeiboUser, using the xinbang key.
     */
    private void bindXinbang(final LinearLayout section, final String xinbangRaw) {
        source.optJSONArray("xinbang").put(xinbangRaw);
        saveSource(source, new ErrorCallback() {
            @Override
            public void onError(Exception exc) {
                TalkUiManager.getInstance().showDarkToast("绑定成功");
                addItem(section, "xinbang", xinbangRaw);
            }
        });
    }

    /**
     * Same steps as unbindWeiboUser, using the index from FansTagUtils.indexOfXinbang.
     */
    private void unbindXinbang(final LinearLayout section, final String xinbangRaw) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            source.optJSONArray("xinbang").remove(FansTagUtils.indexOfXinbang(source, xinbangRaw));
            saveSource(source, new ErrorCallback() {
                @Override
                public void onError(Exception exc) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    removeItem(section, xinbangRaw);
                }
            });
        }
    }

    /**
     * Picker view for xinbang entries, wired to bindXinbang and unbindXinbang for this section.
     */
    private void openXinbangPicker(final LinearLayout section, FansGroup fansGroup) {
        WeixinBindView xinbangPicker = new WeixinBindView(getContext(), fansGroup, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String xinbangRaw) {
                bindXinbang(section, xinbangRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String xinbangRaw) {
                unbindXinbang(section, xinbangRaw);
            }
        });
        TalkUiManager.getInstance().showView(xinbangPicker);
    }

    /**
     * Built from the link a xinbang row click fetched, instead of from the group.
     */
    private void openXinbangSearch(final LinearLayout section, String text) {
        WeixinBindView xinbangPicker = new WeixinBindView(getContext(), text, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String xinbangRaw) {
                bindXinbang(section, xinbangRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String xinbangRaw) {
                unbindXinbang(section,xinbangRaw);
            }
        });
        TalkUiManager.getInstance().showView(xinbangPicker);
    }

    /**
     * Same steps as bindWeiboUser, using the tieba key.
     */
    private void bindTieba(final LinearLayout section, final String tiebaRaw) {
        source.optJSONArray("tieba").put(tiebaRaw);
        saveSource(source, new ErrorCallback() {
            @Override
            public void onError(Exception exc) {
             TalkUiManager.getInstance().showDarkToast("绑定成功");
                addItem(section, "tieba", tiebaRaw);
            }
        });
    }

    /**
     * Same steps as unbindWeiboUser, using the index from FansTagUtils.indexOfTieba.
     */
    private void unbindTieba(final LinearLayout section, final String tiebaRaw) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            source.optJSONArray("tieba").remove(FansTagUtils.indexOfTieba(source, tiebaRaw));
            saveSource(source, new ErrorCallback() {
                @Override
                public void onError(Exception exc) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    removeItem(section, tiebaRaw);
                }
            });
        }
    }

    /**
     * Picker view for tieba entries, wired to bindTieba and unbindTieba for this section.
     */
    private void openTiebaPicker(final LinearLayout section, FansGroup fansGroup) {
        BindTiebaView tiebaPicker = new BindTiebaView(getContext(), fansGroup, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String tiebaRaw) {
                bindTieba(section, tiebaRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String tiebaRaw) {
                unbindTieba(section, tiebaRaw);
            }
        });
        TalkUiManager.getInstance().showView(tiebaPicker);
    }

    /**
     * Built from the encoded URL a tieba row click assembles, instead of from the group.
     */
    private void openTiebaSearch(final LinearLayout section, String text) {
        BindTiebaView tiebaPicker = new BindTiebaView(getContext(), text, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String tiebaRaw) {
                bindTieba(section, tiebaRaw);

            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String tiebaRaw) {
                unbindTieba(section, tiebaRaw);

            }
        });
        TalkUiManager.getInstance().showView(tiebaPicker);
    }

    /**
     * Same steps as bindWeiboUser, using the paopao key.
     */
    private void bindPaopao(final LinearLayout section, final String paopaoRaw) {
        source.optJSONArray("paopao").put(paopaoRaw);
        saveSource(source, new ErrorCallback() {
            @Override
            public void onError(Exception exc) {
                TalkUiManager.getInstance().showDarkToast("绑定成功");
                addItem(section, "paopao", paopaoRaw);
            }
        });
    }

    /**
     * Same steps as unbindWeiboUser, using the index from FansTagUtils.indexOfPaopao.
     */
    private void unbindPaopao(final LinearLayout section, final String paopaoRaw) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            source.optJSONArray("paopao").remove(FansTagUtils.indexOfPaopao(source, paopaoRaw));
            saveSource(source, new ErrorCallback() {
                @Override
                public void onError(Exception exc) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    removeItem(section, paopaoRaw);
                }
            });
        }
    }

    /**
     * Picker view for paopao entries, wired to bindPaopao and unbindPaopao for this section.
     */
    private void openPaopaoPicker(final LinearLayout section, FansGroup fansGroup) {
        BindPaopaoView paopaoPicker = new BindPaopaoView(getContext(), fansGroup, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String paopaoRaw) {
                bindPaopao(section, paopaoRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String paopaoRaw) {
                unbindPaopao(section, paopaoRaw);
            }
        });
        TalkUiManager.getInstance().showView(paopaoPicker);
    }

    /**
     * Built from a paopao row's shown name, instead of from the group.
     */
    private void openPaopaoSearch(final LinearLayout section, String text) {
        BindPaopaoView paopaoPicker = new BindPaopaoView(getContext(), text, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String paopaoRaw) {
                bindPaopao(section, paopaoRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String paopaoRaw) {
                unbindPaopao(section, paopaoRaw);
            }
        });
        TalkUiManager.getInstance().showView(paopaoPicker);
    }

    /**
     * Same steps as bindWeiboUser, using the buluo key.
     */
    private void bindBuluo(final LinearLayout section, final String buluoRaw) {
        source.optJSONArray("buluo").put(buluoRaw);
        saveSource(source, new ErrorCallback() {
            @Override
            public void onError(Exception exc) {
                TalkUiManager.getInstance().showDarkToast("绑定成功");
                addItem(section, "buluo", buluoRaw);
            }
        });
    }

    /**
     * Same steps as unbindWeiboUser, using the index from FansTagUtils.indexOfBuluo.
     */
    private void unbindBuluo(final LinearLayout section, final String buluoRaw) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            source.optJSONArray("buluo").remove(FansTagUtils.indexOfBuluo(source, buluoRaw));
            saveSource(source, new ErrorCallback() {
                @Override
                public void onError(Exception exc) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    removeItem(section, buluoRaw);
                }
            });
        }
    }

    /**
     * Picker view for buluo entries. A buluo row click only shows a toast, so the header's add
     * button is the only way to open this picker.
     */
    private void openBuluoPicker(final LinearLayout section, FansGroup fansGroup) {
        FansBindView buluoPicker = new FansBindView(getContext(), fansGroup, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String buluoRaw) {
                bindBuluo(section, buluoRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String buluoRaw) {
                unbindBuluo(section, buluoRaw);
            }
        });
        TalkUiManager.getInstance().showView(buluoPicker);
    }

    /**
     * Same steps as bindWeiboUser, using the bilibiliT key.
     */
    private void bindBilibili(final LinearLayout section, final String biliRaw) {
        source.optJSONArray("bilibiliT").put(biliRaw);
        saveSource(source, new ErrorCallback() {
            @Override
            public void onError(Exception exc) {
                TalkUiManager.getInstance().showDarkToast("绑定成功");
                addItem(section, "bilibiliT", biliRaw);
            }
        });
    }

    /**
     * Same steps as unbindWeiboUser, using the index from FansTagUtils.indexOfBilibili.
     */
    private void unbindBilibili(final LinearLayout section, final String biliRaw) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            source.optJSONArray("bilibiliT").remove(FansTagUtils.indexOfBilibili(source, biliRaw));
            saveSource(source, new ErrorCallback() {
                @Override
                public void onError(Exception exc) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    removeItem(section, biliRaw);
                }
            });
        }
    }

    /**
     * Picker view for bilibiliT entries, reached only from the header's add button, since
     * bilibiliT rows get no click action.
     */
    private void openBilibiliPicker(final LinearLayout section, FansGroup fansGroup) {
        BilibiliBindView bilibiliPicker = new BilibiliBindView(getContext(), fansGroup, source, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String biliRaw) {
                bindBilibili(section, biliRaw);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exc, String biliRaw) {
                unbindBilibili(section, biliRaw);
            }
        });
        TalkUiManager.getInstance().showView(bilibiliPicker);
    }

}
