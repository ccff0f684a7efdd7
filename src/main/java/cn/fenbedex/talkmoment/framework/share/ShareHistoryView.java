/*
 * Shows a title bar above a list of share history entries, with a new-line card laid over the top
 * of the list. getData fetches per-share counts for the current user and fills historyNumMap.
 * bindNumData then copies each count, as JSON, into the matching list model, saves it and
 * refreshes the adapter. Measuring gives the list the height left under the title bar.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.chat.data.WaShareHistoryNumModel;
import cn.fenbedex.talkmoment.chat.list.WaNewLineCard;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import cn.fenbedex.corelib.core.LogUtil;
import unnamed.UiUtils;
import unnamed.UserManager;

public class ShareHistoryView extends FrameLayout {
    private int gap;
    private TitleBar2 titleBar;
    private WaRecycleAdapter mAdapter;
    private WaNewLineCard newLineCard;
    protected ShareHistoryView() {
        super(null);
    }
    private WaPullRecycleView listView;
    /**
     * Keyed by each count model's id, which bindNumData matches against mShareId. A later response
     * overwrites entries with the same id.
     */
    private HashMap<Long, WaShareHistoryNumModel> historyNumMap = new HashMap<>();

    /**
     * The user id goes into the query string. Only a non-null response whose err_no is 0 is used.
     * Parsing stops at the first exception and skips bindNumData, though entries already put in
     * the map stay there.
     */
    private void getData() {
        try {
            JSONObject jsonObject = new JSONObject();
            LogUtil.log("avatar request avatarHat data=" + jsonObject.toString());
            ApiClient.get(
                    "https://chatbot-api.example/share/dialog/list?uid="
                            +UserManager.getInstance().getUserId(),
                    new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception e, String result) {
                            if (result == null) {
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(result);
                                int err_no = json.getInt("err_no");
                                if (err_no == 0) {
                                    JSONArray resultArray = json.getJSONArray("result");
                                    for(int i =0;i<resultArray.length();i++){
                                        WaShareHistoryNumModel model = JsonHelper.fromJson(
                                                WaShareHistoryNumModel.class, resultArray.getJSONObject(i).toString());
                                        historyNumMap.put(model.id, model);
                                    }
                                    bindNumData();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * For each model in the adapter, the count looked up by mShareId is serialised into mNumData
     * and stored through WaShareHistoryModel.update. One notifyDataSetChanged then redraws the
     * whole list.
     */
    private void bindNumData(){
        for (WaShareHistoryModel model : (WaRecycleAdapter<WaShareHistoryModel, ?>) mAdapter) {
            model.mNumData = JsonHelper.toJson(historyNumMap.get(model.mShareId));
            WaShareHistoryModel.update(model);
        }
        mAdapter.notifyDataSetChanged();
    }
    /**
     * The view takes exactly the size it is offered, and the list gets what is left under the
     * title bar. For example, 800px tall with a 120px bar leaves 680px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        UiUtils.measureExact(titleBar, w, 0);
        UiUtils.measureExact(listView, w, h - titleBar.getTitleBarHeight());
        newLineCard.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
    }

    /**
     * The card is centred horizontally and offset by gap from the list's top, so it overlaps the
     * list rather than pushing it down.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = 0;
        UiUtils.layoutAt(titleBar, 0, y);

        y += titleBar.getTitleBarHeight();

        UiUtils.layoutAt(listView, 0, y);

        UiUtils.layoutAt(newLineCard,(getMeasuredWidth() - newLineCard.getMeasuredWidth()) / 2, y + gap );
    }

    /**
     * Because it is static, it keeps its owning view in an explicit field instead of an implicit
     * outer reference. Each row is a new WaShareHistoryItem.
     */
    private static class HistoryRecycleView extends WaRecycleView<WaShareHistoryModel> {
        final ShareHistoryView owner;
        HistoryRecycleView(ShareHistoryView shareHistoryView, Context context){
            super(context);
            owner = shareHistoryView;
        }
        @Override
        protected WaBaseRecycleItem<WaShareHistoryModel> getItemView(ViewGroup parent, int viewType) {
            return new WaShareHistoryItem(parent.getContext());
        }
    }
}
