/*
 * Edits a fans group's topic tags: a tag input holds up to five chosen topics, with a row-wrapping
 * list of search results below it. Typing sends a topic search, and a response is shown only if
 * its text is still the latest typed. When no result matches the text exactly, an extra entry with
 * topicId -1 stands for creating the typed text as a new topic. Clicking a result adds the
 * existing topic or creates the new one on the server, and removing a chip deletes it there. Only
 * after a response with err_no 0 are the local list, the group's items and the input updated
 * together.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.topic.rank.RankModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import unnamed.ApiClient;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansTopicView extends FrameLayout
{
    /**
     * Input at the top showing the chosen topics as removable chips; its text changes drive the
     * search.
     */
    private TopicTagsView tagInput;

    /**
     * Shows the current search results as clickable chips at the bottom of the view.
     */
    private TopicFlowLayout selectedFlow;
    private FansGroup fansGroup;
    /**
     * Topics attached to the group. The list passed to the constructor is kept and changed in
     * place; if it was null, it is created on the first add.
     */
    private ArrayList<RankModel> selectedTopics;
    /**
     * Spacing unit for outer margins; half of it separates chips.
     */
    private int gap = UiUtils.getDefaultPadding();
    /**
     * Latest parsed results, replaced by a new list on each response or when the text is cleared.
     */
    private ArrayList<RankModel> searchResults;
    /**
     * Text of the newest search; responses for any other text are ignored. Setting it to null on
     * clearing drops every response still in flight.
     */
    private String pendingSearchText;
    private TitleBar2 titleView;
    private View divider;

    /**
     * Side of the square icon left of the input, 22dp.
     */
    private int itemSize;

    public FansTopicView(@NonNull Context context, FansGroup fansGroup, ArrayList<RankModel> topics)
    {
        super(context);

        this.fansGroup = fansGroup;
        this.selectedTopics = topics;

        itemSize = UiUtils.dpToPx(22);

        titleView = new TitleBar2(context);
        titleView.setTitle("添加标签");
        addView(titleView);

        // A square icon drawn from a drawable, placed left of the input.
        divider = new View(context);
        divider.setBackgroundResource(R.drawable.artboard);
        addView(divider);

        tagInput = new TopicTagsView(context, true);
        tagInput.setOnInputTopicTextChangedListener(new TopicTagsView.OnInputTopicTextChangedListener()
        {
            @Override
            public void onTextChanged(String text)
            {
                // Non-empty text starts a search; empty text clears the results right away.
                if (!TextUtils.isEmpty(text))
                {
                    searchTopics(text);
                }
                else
                {
                    pendingSearchText = null;
                    if (selectedFlow != null)
                    {
                        searchResults = new ArrayList<>();
                        selectedFlow.setTopics(searchResults);
                    }
                }
            }
        });
        tagInput.setOnRemoveTopicClickListener(new TopicChipView.OnRemoveTopicListener()
        {
            @Override
            public void onRemove(RankModel topic)
            {
                removeTopic(topic);
            }
        });
        // The input holds at most five chips.
        tagInput.setMaxChildCount(5);
        tagInput.setTopics(selectedTopics, true);
        addView(tagInput);

        selectedFlow = new TopicFlowLayout(context);
        addView(selectedFlow);

        setBackgroundColor(Color.WHITE);
    }

    private void onTopicClicked(RankModel topicModel)
    {
        // -1 marks the extra entry made for text with no exact match.
        if (topicModel.topicId == -1)
        {
            createTopic(topicModel);
        }
        else
        {
            addExistingTopic(topicModel);
        }
    }

    /**
     * Each call replaces pendingSearchText, so when responses arrive out of order, only the one
     * for the latest text updates the list.
     */
    private void searchTopics(final String text)
    {
        pendingSearchText = text;
        int count = 10;
        String param = "?limit=" + count + "&version=003&text=";
        // Asks for 10 results; the text is percent-encoded, e.g. "a b" is sent as a%20b.
        String url = "https://api.example/topic/search" + param + Uri.encode(text);
        ApiClient.get(url, new ApiClient.ResultCallback()
        {
            @Override
            public void onResult(Exception e, String data)
            {
                // Example: typing "ab" then "abc" sends two requests; if the "ab" response arrives
                // last, it is dropped because pendingSearchText is "abc".
                if (!text.equals(pendingSearchText))
                {
                    return;
                }

                // A failed request, null data, non-JSON or a missing field throws into the catch
                // and leaves the shown results as they were; a nonzero err_no also leaves them.
                try
                {
                    JSONObject json = new JSONObject(data);
                    int errno = json.getInt("err_no");
                    if (errno == 0)
                    {
                        JSONObject result = json.getJSONObject("result");
                        final JSONArray array = result.getJSONArray("topics");

                        searchResults = new ArrayList<>();

                        boolean containsTopic = false;
                        JSONObject item;
                        RankModel topicModel;
                        for (int i = 0; i < array.length(); i++)
                        {
                            item = array.getJSONObject(i);
                            topicModel = new RankModel();
                            topicModel.topicId = item.getInt("id");
                            topicModel.text = item.getString("text");
                            topicModel.display = item.getString("display");
                            topicModel.size = item.getInt("size");
                            topicModel.subroot = item.getString("subroot");
                            topicModel.groups = new ArrayList<>();

                            searchResults.add(topicModel);

                            // Only an exact, case-sensitive match on text counts; display is not
                            // compared.
                            if (!containsTopic && text.equals(topicModel.text))
                            {
                                containsTopic = true;
                            }
                        }

                        // Offer the typed text as a new topic when no result matches it exactly
                        if (!containsTopic)
                        {
                            topicModel = new RankModel();
                            topicModel.topicId = -1;
                            topicModel.text = text;
                            topicModel.display = text;
                            topicModel.subroot = "";
                            topicModel.groups = new ArrayList<>();

                            // Added last; with 10 server results this makes 11 entries, and the
                            // flow layout shows only the first 10.
                            searchResults.add(topicModel);
                        }

                        selectedFlow.setTopics(searchResults);
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void addExistingTopic(final RankModel topicModel)
    {
        // fansGroup must be non-null; the topic is added locally only after the server reports
        // err_no 0.
        FansGroupManager.getInstance().addTopics(fansGroup.groupId, new int[]{topicModel.topicId}, new ResultCallback<String>()
        {
            @Override
            public void onResult(String data)
            {
                if (data == null)
                {
                    return;
                }

                try
                {
                    JSONObject json = new JSONObject(data);
                    if (json.getInt("err_no") == 0)
                    {
                        // Clears the result chips; searchResults and pendingSearchText keep their
                        // values.
                        selectedFlow.removeAllViews();
                        if(selectedTopics == null)
                        {
                            selectedTopics = new ArrayList<>();
                        }
                        selectedTopics.add(topicModel);
                        // The group's items are rebuilt from the whole selected list so they stay
                        // in step with the input.
                        fansGroup.items = FansGroupManager.toTagJsonArray(selectedTopics);
                        tagInput.setTopics(selectedTopics, true);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void createTopic(final RankModel topicModel)
    {
        // Sends the text and display of the extra entry; on success the server's id replaces -1 in
        // this same model object.
        FansGroupManager.getInstance().postTopic(fansGroup.groupId, topicModel.text, topicModel.display, new ResultCallback<String>()
        {
            @Override
            public void onResult(String data)
            {
                if (TextUtils.isEmpty(data))
                {
                    return;
                }

                try
                {
                    JSONObject json = new JSONObject(data);
                    if (json.getInt("err_no") == 0)
                    {
                        JSONObject result = json.getJSONObject("result");
                        // A response with err_no 0 can still carry an error object: a nonzero
                        // err_code shows its message and adds nothing. A missing error object
                        // throws and shows the failure toast.
                        JSONObject error = result.getJSONObject("error");
                        int errCode = error.optInt("err_code");
                        if (errCode != 0)
                        {
                            String err = error.optString("err_msg");
                            TalkUiManager.getInstance().showRedToast(err);
                            return;
                        }

                        JSONObject topic = result.getJSONObject("topic");
                        // optInt yields 0 when the id field is missing.
                        topicModel.topicId = topic.optInt("id");

                        selectedFlow.removeAllViews();
                        if(selectedTopics == null)
                        {
                            selectedTopics = new ArrayList<>();
                        }
                        selectedTopics.add(topicModel);
                        fansGroup.items = FansGroupManager.toTagJsonArray(selectedTopics);
                        tagInput.setTopics(selectedTopics, true);
                    }
                }
                catch (Exception e)
                {
                    // Any parse failure, including a missing result, error or topic object, shows
                    // a generic failure toast.
                    TalkUiManager.getInstance().showRedToast("添加失败");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs when a chip's remove control is used; the local list changes only after the server
     * confirms with err_no 0.
     */
    private void removeTopic(final RankModel topicModel)
    {
        FansGroupManager.getInstance().removeTopics(fansGroup.groupId, new int[]{topicModel.topicId}, new ResultCallback<String>()
        {
            @Override
            public void onResult(String data)
            {
                if (data == null)
                {
                    return;
                }

                try
                {
                    JSONObject json = new JSONObject(data);
                    if (json.getInt("err_no") == 0)
                    {
                        // Removes by equals; selectedTopics must be non-null here.
                        selectedTopics.remove(topicModel);
                        fansGroup.items = FansGroupManager.toTagJsonArray(selectedTopics);
                        tagInput.setTopics(selectedTopics, true);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar and the flow layout pick their own heights; this view takes the full
        // offered size.
        UiUtils.measureExact(titleView, width, 0);
        UiUtils.measureExact(divider, itemSize, itemSize);
        // The input's width leaves room for the icon and a gap on each side, e.g. with itemSize 66
        // and gap 48: 1080 − 66 − 96 = 918.
        UiUtils.measureExact(tagInput, width - itemSize - gap * 2, 0);

        UiUtils.measureExact(selectedFlow, width, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        UiUtils.layoutAt(titleView, 0, 0);

        int x = 0 + gap;
        // Puts the 22dp icon in the middle of a 28dp band that starts 9dp below the input's top,
        // so its top is title height + gap + 9dp + 3dp.
        int y = 0 + titleView.getMeasuredHeight() + gap + UiUtils.dpToPx(18) / 2 + (UiUtils.dpToPx(28) - itemSize) / 2;
        UiUtils.layoutAt(divider, x, y);

        // The input starts right after the icon, with no gap between them.
        int ix = x + itemSize;
        int iy = 0 + titleView.getMeasuredHeight() + gap;
        UiUtils.layoutAt(tagInput, ix, iy);

        // Results are pinned to the bottom edge, with the height TopicFlowLayout computed for
        // itself.
        int typeY = getMeasuredHeight() - selectedFlow.getMeasuredHeight();
        UiUtils.layoutAt(selectedFlow, 0, typeY);
    }

    /**
     * Lays chips out left to right and wraps onto new rows; it computes its own height from the
     * chips and ignores the offered height.
     */
    class TopicFlowLayout extends FrameLayout
    {
        private ArrayList<RankModel> topics;
        /**
         * At most 10 chips are built, however long the list is.
         */
        private int maxCount = 10;

        public TopicFlowLayout(@NonNull Context context)
        {
            super(context);
        }

        /**
         * topics must be non-null; old chips are removed first, and each new chip calls
         * onTopicClicked with its own model.
         */
        public void setTopics(ArrayList<RankModel> topics)
        {
            this.topics = topics;

            removeAllViews();

            TopicChipView chipView;
            int minCount = Math.min(maxCount, topics.size());
            for (int i = 0; i < minCount; i++)
            {
                final RankModel topicModel = this.topics.get(i);

                chipView = new TopicChipView(getContext(), topicModel, false);
                chipView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onTopicClicked(topicModel);
                    }
                });
                addView(chipView);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            // Rows start 2×gap in and chips are gap/2 apart. Height counts the first chip once,
            // then chip height plus gap/2 for each wrap, plus one gap at the end. Example: width
            // 300, gap 20, 100 px chips: x reaches 140, then 250, then 360 ≥ 300 wraps, and the
            // next row continues from 150.
            int pointX = gap * 2;
            int height = 0;
            View child;
            for (int i = 0; i < getChildCount(); i++)
            {
                child = getChildAt(i);

                UiUtils.measureExact(child, 0, 0);

                int cx = pointX + child.getMeasuredWidth();
                if (cx < width)
                {
                    if (i == 0)
                    {
                        height += child.getMeasuredHeight();
                    }

                    pointX = cx + gap / 2;
                }
                else
                {
                    // Row height is taken from the chip that starts the row.
                    height += child.getMeasuredHeight() + gap / 2;
                    pointX = gap * 2 + child.getMeasuredWidth() + gap / 2;
                }
            }

            setMeasuredDimension(width, height + gap);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            // Rows start at gap and wrap when a chip would pass width − gap. Example: width 300,
            // gap 20, 100 px chips: chips sit at 20 and 130; the third would end at 340 > 280, so
            // it moves to x 20 on the next row, one chip height plus gap/2 lower.
            int pointX = gap;
            int pointY = gap / 2;
            View child;
            for (int i = 0; i < getChildCount(); i++)
            {
                child = getChildAt(i);

                int cx = pointX + child.getMeasuredWidth();
                if (cx > getMeasuredWidth() - gap)
                {
                    pointX = gap;
                    pointY += child.getMeasuredHeight() + gap / 2;
                }

                UiUtils.layoutAt(child, pointX, pointY);

                pointX += child.getMeasuredWidth() + gap / 2;
            }
        }
    }

}
