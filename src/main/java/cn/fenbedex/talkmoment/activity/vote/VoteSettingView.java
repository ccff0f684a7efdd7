/*
 * Shows the vote settings: a type row that opens a selection sheet, an end-time field, and an
 * anonymous switch. setModel fills the rows from a WaVoteModel, and that model must be set before
 * the type row is clicked, because the sheet reads and writes its mMaxChoice. The single flag and
 * the option count are kept in this view. Callers read the results through isSingle, getEndTime
 * and isAnonymous, and pass the current option count with setOptionNum.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.activity.ArrowItemView;
import cn.fenbedex.talkmoment.activity.DateTimeField;
import cn.fenbedex.talkmoment.activity.SwitchRowView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.SelectChangedListener;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.Selectable;

import java.util.ArrayList;

import unnamed.UiUtils;

public class VoteSettingView extends LinearLayout {
    private ArrowItemView typeRow;
    private DateTimeField timePicker;
    private SwitchRowView anonymousSwitch;

    private WaVoteModel model;
    /**
     * Defaults to true, matching the initial single-choice label.
     */
    private boolean single = true;
    /**
     * Number of vote options; the type sheet offers one entry per count up to this, plus an
     * unlimited entry.
     */
    private int optionNum;

    public VoteSettingView(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        setOrientation(VERTICAL);

        initTypeRow();
        initTimeRow();
        initAnonymousRow();
    }

    public void setModel(WaVoteModel model) {
        this.model = model;

        single = model.mIsSingle;

        if (model.mIsSingle) {
            typeRow.setValue("单选");
        } else {
            typeRow.setValue(formatChoiceLabel(model.mMaxChoice));
        }

        // The model's end time becomes both the initial and the current value of the field.
        timePicker.setInitTime(model.mEndTime);
        timePicker.setTime(model.mEndTime);

        anonymousSwitch.setChecked(model.mIsAnonymous);

        // With no options the editor starts with two default rows, so the count is 2 and the
        // maximum falls back to 1, single choice.
        if (this.model.mOptions == null || this.model.mOptions.length() == 0) {
            optionNum = 2;
            this.model.mMaxChoice = 1;
        } else {
            optionNum = this.model.mOptions.length();
        }

    }

    private void initTypeRow() {
        typeRow = new ArrowItemView(getContext());
        typeRow.setDesc("投票类型");
        typeRow.setValue("单选");
        typeRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new sheet is built on each click, so its entries follow the current option
                // count and maximum.
                WaVoteStyleSelectView selectView = new WaVoteStyleSelectView(getContext());
                // 执行选中逻辑
                selectView.setOnSelectChangedListener(new SelectChangedListener() {
                    @Override
                    public void onSelectChanged(Selectable selectable, boolean selected) {
                        applySelection((VoteOption) selectable, selected);

                    }

                    void applySelection(VoteOption option, boolean selected) {
                        // Deselect events are ignored; only the entry that becomes selected is
                        // applied.
                        if (selected) {
                            // Only the entry with id 1 means single choice; viewType holds the
                            // maximum count, or -1 for no limit.
                            single = option.optionId == 1;
                            model.mMaxChoice = option.viewType;
                            typeRow.setValue(option.text);

                            TalkUiManager.getInstance().dismissCurrent();
                        }
                    }
                });

                // Passes optionNum + 1 so the extra last entry becomes the unlimited one; with 3
                // options the entries are counts 1, 2, 3 and then unlimited.
                selectView.setInitModels(buildChoices(optionNum + 1, model.mMaxChoice));
                TalkUiManager.getInstance().showView(selectView);
            }
        });

        addView(typeRow, getOptionLp());
    }

    private void initTimeRow() {
        timePicker = new DateTimeField(getContext());
        timePicker.setTimeChangedListener(new ResultCallback<Long>() {
            @Override
            public void onResult(Long aLong) {
                // 不需要
            }
        });

        timePicker.setEnableHM(true);
        timePicker.setDesc("结束时间");
        // Defaults to the current time until setModel supplies the model's end time.
        long time = System.currentTimeMillis();
        timePicker.setTime(time);
        timePicker.setInitTime(time);

        addView(timePicker, getOptionLp());
    }

    private void initAnonymousRow() {
        anonymousSwitch = new SwitchRowView(getContext());
        anonymousSwitch.setDesc("匿名投票");

        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // This row uses a 28dp left margin, while the other rows use 44dp left and 16dp right from
        // getOptionLp.
        lp.leftMargin = UiUtils.dpToPx(28);
        addView(anonymousSwitch, lp);
    }

    private LayoutParams getOptionLp() {
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiUtils.dpToPx(44);
        lp.rightMargin = UiUtils.dpToPx(16);
        return lp;
    }

    public boolean isSingle() {
        return single;
    }

    public long getEndTime() {
        return timePicker.getTime();
    }

    public boolean isAnonymous() {
        return anonymousSwitch.isSwitchOn();
    }

    public void setOptionNum(int num) {
        this.optionNum = num;

        if (model != null) {
            // If options are removed until the maximum exceeds the count, the maximum falls to 2
            // and the label is updated, e.g. maximum 4 with the count cut to 3 gives "最多2项"; -1 is
            // never greater, so unlimited stays.
            if(model.mMaxChoice > this.optionNum){
                model.mMaxChoice = 2;
                typeRow.setValue(formatChoiceLabel(model.mMaxChoice));
            }
        }
    }

    private String formatChoiceLabel(int maxChoice) {
        // 0 and 1 both show the single-choice label; -1 shows the unlimited label; any other value
        // shows the count.
        if (maxChoice == 0 || maxChoice == 1) {
            return "单选";
        }

        if (maxChoice == -1) {
            return "多选，无限制";
        }

        return "多选， 最多" + maxChoice + "项";
    }

    private ArrayList<VoteOption> buildChoices(int num, int maxChoice) {
        ArrayList<VoteOption> choices = new ArrayList<VoteOption>();

        // For buildChoices(4, 2): ids 1 to 4 get viewTypes 1, 2, 3, -1, entry 2 is selected, and
        // the labels read single, at most 2, at most 3, unlimited; with maxChoice -1 the last
        // entry is the one selected.
        for (int i = 1; i <= num; i++) {
            VoteOption option = new VoteOption();
            option.optionId = i;
            option.viewType = i;
            if (i == num) {
                option.viewType = -1;
                if (maxChoice == -1) {
                    option.setSelected(true);
                }
            }
            if (i == maxChoice) {
                option.setSelected(true);
            }

            option.text = formatChoiceLabel(option.viewType);

            choices.add(option);
        }

        return choices;
    }
}
