/*
 * Recycler row for one HotListModel: a HotTitleView header above a five-column grid of user cells.
 * setModel picks the header text from the model type and fills the grid with at most the first 20
 * users; onModelChanged does nothing, so all binding happens in setModel. Tapping the header opens
 * a HotListPage for the same type through TalkUiManager and starts its load. The row's height is
 * the header's height plus the grid's full content height.
 */
package cn.fenbedex.talkmoment.card_feature.main.hot;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.List;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

public class WaHotListItem extends WaBaseRecycleItem<HotListModel> {

    public HotTitleView mHotTitleView;

    public  WaRecycleView<WaUserInfoModel> mRecycleView;


    public WaHotListItem(@NonNull Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        mHotTitleView = new HotTitleView(context);

        mHotTitleView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                final HotListPage hotListPage;
                // Type 0 opens the page with the first title and any other type opens it with the
                // second; the same type value is then passed to loadUsers.
                if (mModel.type == 0) {
                    hotListPage = new HotListPage(getContext(), "全部热门妆娘");
                }else {
                    hotListPage = new HotListPage(getContext(), "全部热门coser");
                }

                // The load starts before the page is shown, so the page is already in its loading
                // state when it appears.
                hotListPage.loadUsers(mModel.type);
                TalkUiManager.getInstance().showView(hotListPage);
            }
        });

        addView(mHotTitleView);

        mRecycleView = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                return new WaHotUserItemView(context);
            }
        };

        GridLayoutManager glm = new GridLayoutManager(getContext(), 5);
        mRecycleView.setLayoutManager(glm);

        addView(mRecycleView);

    }

    /**
     * models must be non-null, since its size is read; the old items are cleared first so each
     * call replaces the grid contents.
     */
    public void setModels(List<WaUserInfoModel> models) {
        mRecycleView.getAdapter().clear();

        List<WaUserInfoModel> objs = models;
        // Caps the grid at 20 users, which is four full rows of five; 25 users show the first 20,
        // and 12 users show all 12.
        if (models.size() > 20) {
            objs = models.subList(0 ,20);
        }

        mRecycleView.getAdapter().addAll(objs);
    }

    @Override
    protected void onModelChanged(HotListModel model) {

    }

    @Override
    public void setModel(HotListModel model) {
        super.setModel(model);

        if (model.type == 0) {
            mHotTitleView.setTitle("热门妆娘");
        }else {
            mHotTitleView.setTitle("热门coser");
        }

        setModels(model.users);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mHotTitleView.measure(widthMeasureSpec, 0);
        // A height spec of 0 is UNSPECIFIED, so the grid reports the height of all its rows and
        // the item grows to fit them.
        mRecycleView.measure(widthMeasureSpec ,0);

        setMeasuredDimension(width, mHotTitleView.getMeasuredHeight() + mRecycleView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mHotTitleView, 0, 0);
        UiUtils.layoutAt(mRecycleView, 0,mHotTitleView.getBottom());
    }
}
