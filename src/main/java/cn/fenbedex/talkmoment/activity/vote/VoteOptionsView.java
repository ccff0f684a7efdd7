/*
 * Shows a vertical list of option rows with an AddOptionView as the last child, and new rows go in
 * just above it. After every add or remove, refreshIndexes numbers the rows 1..n in child order
 * and tells the listener when the count changes. getOptionsJsonArray collects the non-empty
 * options and numbers them with no gaps.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteOptionsView extends LinearLayout {
    private AddOptionView addButton;
    /**
     * Child count at the last notification, including the add button; starts at 0, so the first
     * refresh always notifies.
     */
    private int lastCount;
    private OnVoteNumChangedListener numChangedListener;


    public VoteOptionsView(Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);
        setOrientation(VERTICAL);

        addButton = new AddOptionView(context, new ResultCallback() {
            @Override
            public void onResult(Object o) {
                // Passing false means rows added through the button get a delete button.
                addOption(new VoteOptionModel(null), false);
                refreshIndexes();
            }
        });

        addView(addButton);
    }

    public void setOptions(JSONArray options) {
        if (options == null || options.length() == 0) {
            addDefaultOptions();
        } else {
            int len = options.length();
            for (int i = 0; i < len; i++) {
                try {
                    VoteOptionModel optionModel = new VoteOptionModel(options.getJSONObject(i));
                    // The first two loaded options get no delete button, while rows added later
                    // do.
                    addOption(optionModel, i < 2);
                } catch (JSONException e) {
                }
            }

            refreshIndexes();
        }
    }

    private void addDefaultOptions() {
        addOption(new VoteOptionModel(null), true);
        addOption(new VoteOptionModel(null), true);

        refreshIndexes();
    }

    private void addOption(VoteOptionModel model, boolean useLess) {
        // -1 when the add button is not a child; the row is then appended.
        int index = indexOfChild(addButton);

        VoteOptionItemView itemView = new VoteOptionItemView(getContext());
        itemView.setModel(model);
        itemView.setOnVotDelListener(this);
        if(useLess) {
            itemView.hideDeleteButton();
        }

        if (index == -1) {
            addView(itemView);
        } else {
            // Inserting at the add button's index pushes it down one, so it stays last.
            addView(itemView, index);
        }
    }

    private void refreshIndexes() {
        int index = 0;
        View child;
        VoteOptionItemView itemView;

        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof VoteOptionItemView) {
                index++;
                itemView = (VoteOptionItemView) child;
                VoteOptionModel optionModel = itemView.getVoteOptionModel();

                // Rows are given a model in addOption; this covers a row whose model is null.
                if (optionModel == null) {
                    optionModel = new VoteOptionModel(null);
                }

                optionModel.order = index;
                // Calling setModel again refreshes the hint to the new number and reloads the text
                // and image.
                itemView.setModel(optionModel);
            }
        }

        if (lastCount != getChildCount()) {
            lastCount = getChildCount();
            if (numChangedListener != null) {
                // Subtracting 1 leaves out the add button: two rows plus the button make 3
                // children and report 2.
                numChangedListener.onVoteNumChanged(lastCount - 1);
            }
        }
    }

    public void removeOption(VoteOptionItemView itemView) {
        removeView(itemView);
        refreshIndexes();
    }

    public JSONArray getOptionsJsonArray() {
        View child;
        VoteOptionItemView itemView;
        JSONArray array = new JSONArray();
        VoteOptionModel optionModel;
        JSONObject object;
        // Order is set before toJson, and index moves on only when an object is produced, so empty
        // rows leave no gap: rows "A", "", "B" are written with orders 1 and 2.
        int index = 1;

        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof VoteOptionItemView) {
                itemView = (VoteOptionItemView) child;
                optionModel = itemView.getVoteOptionModel();
                optionModel.order = index;

                object = optionModel.toJson();
                if (object != null) {
                    index++;
                    array.put(object);
                }
            }
        }

        return array;
    }

    public void setOnVoteNumChangedListener(OnVoteNumChangedListener listener) {
        numChangedListener = listener;
    }
}
