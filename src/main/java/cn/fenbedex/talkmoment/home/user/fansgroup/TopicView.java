/*
 * Draws a rounded, colored chip for one topic, sized to its title text. The title is drawn in
 * white directly on a rounded background. A click opens a FansGroupRankView for the topic.
 * onModelChanged stores the model that measuring, drawing and clicking all read, then sets the
 * background color.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.View;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.UiUtils;

class TopicView extends WaBaseRecycleItem<FansGroupInfo> {

    private FansGroupInfo mTopicModel;

    private Paint mTextPaint = new Paint();

    public TopicView(Context context) {
        super(context);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(UiUtils.dpToPx(11));
        mTextPaint.setColor(0xffffffff);

        setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object root, View clickView) {

                // A click before any model is bound does nothing. The ClassifyGroup gets type 0
                // and takes its groupCount from the model's key cast to int. The rank view is
                // created and shown in a task posted to TalkUiManager, not inside the click
                // handler.
                if (mTopicModel != null)
                {
                    final WaFansGroupPage.ClassifyGroup group = new WaFansGroupPage.ClassifyGroup();
                    group.title = mTopicModel.model.title;
                    group.type = 0;
                    group.groupCount = (int) mTopicModel.model.key;

                    (TalkUiManager.getInstance()).post(new BaseTask() {
                        @Override
                        public void execute() {

                            FansGroupRankView view = new FansGroupRankView(TopicView.this.getContext(), group);
                            TalkUiManager.getInstance().showView(view);
                        }
                    });
                }

            }
        });
    }

    @Override
    protected void onModelChanged(FansGroupInfo topicModel) {
        mTopicModel = topicModel;
        // Clears the flag that lets the framework skip onDraw, so the title text drawn below
        // actually appears.
        setWillNotDraw(false);
        updateBgColor();
    }

    public void updateBgColor() {
        // A blank title on the outer model gives a light grey chip; otherwise the inner model's
        // color is used. The text itself comes from model.title, not this title.
        if (TextUtils.isEmpty(mTopicModel.title)) {
            setBgColor(0xffe5e5e5);
        } else {
            setBgColor(mTopicModel.model.color);
        }
    }

    public void setBgColor(int color) {
        // A 20dp radius is applied to all four corners: eight values, an x and a y radius for each
        // corner. A new drawable is built on every call.
        int roundCorner = UiUtils.dpToPx(20);
        float[] outerR = new float[]{roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable pdg = new ShapeDrawable(rr);
        pdg.getPaint().setColor(color);
        pdg.getPaint().setAntiAlias(true);
        pdg.getPaint().setStyle(Paint.Style.FILL);
        setBackground(pdg);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Parent specs are ignored. Width is the text width plus 10dp of padding on each side, and
        // height is 28dp. At density 2, a 60px title gives 20*2+60 = 100px.
        int w = UiUtils.dpToPx(10) * 2 + TextHelper.measureTextWidth(mTextPaint, mTopicModel.model.title);

        setMeasuredDimension(w, UiUtils.dpToPx(28));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Text starts at the 10dp left padding and is centered vertically in the 28dp height.
        // Measuring and drawing both read mTopicModel.model.title, so a model must be bound first.
        canvas.drawText(mTopicModel.model.title, UiUtils.dpToPx(10), TextHelper.getCenteredY(UiUtils.dpToPx(28), mTextPaint), mTextPaint);
    }
}
