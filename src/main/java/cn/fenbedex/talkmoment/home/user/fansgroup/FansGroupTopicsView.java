/*
 * Hosts a 30dp-tall horizontal topic list. setRecyclerViewModels pulls the TopicItem out of each
 * FansGroupInfo, saves that list as the user profile's taste and in topicModels, and hands the
 * original infos to the list's adapter. Measuring gives the list the full width, while this view
 * takes the full spec size.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.widget.FrameLayout;

import java.util.ArrayList;

import unnamed.TopicItem;
import unnamed.UiUtils;
import unnamed.UserManager;

public class FansGroupTopicsView extends FrameLayout {

    private TopicsHorizantalRecyclerView topicsView;
    private ArrayList<TopicItem> topicModels;

    public void setRecyclerViewModels(ArrayList<FansGroupInfo> datas) {
        ArrayList<TopicItem> models = new ArrayList<>();
        // datas must not be null, since the for-each loop would throw a NullPointerException.
        for (FansGroupInfo v : datas) {
            models.add(v.model);
        }

        UserManager.getInstance().getProfile().setTaste(models);
        this.topicModels = models;
        topicsView.mRecycleView.getAdapter().addAll(datas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int vw = MeasureSpec.getSize(widthMeasureSpec);
        int vh = MeasureSpec.getSize(heightMeasureSpec);
        // The child is always 30dp tall, even when this view is taller.
        UiUtils.measureExact(topicsView, vw, UiUtils.dpToPxRounded(30));
        setMeasuredDimension(vw, vh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        UiUtils.layoutAt(topicsView, 0, 0);
    }

    protected FansGroupTopicsView() {
        super(null);
    }
}
