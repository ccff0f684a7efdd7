/*
 * Lays out up to maxChildCount topic chips in a wrapping flow, followed by an optional trailing
 * control. In edit mode that control is a text field for typing a tag; otherwise it is a button
 * that opens a topic picker popup. setTopics rebuilds every child on each call. onMeasure wraps
 * the children into rows and, when centring is on, records each row's content width in lineWidths,
 * which onLayout reads to centre each row. Typed text is mirrored into inputText, passed to the
 * listener, and triggers a relayout so the field's width follows the text.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ActionCallbacks;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.topic.rank.RankModel;
import cn.fenbedex.talkmoment.topic.rank.RankView;

import zmcn.fenbedex.zm.R;

public class TopicTagsView extends FrameLayout {

    private EditText inputField; // 下面的输入框
    private View addButton;

    private int spacing; // 间距 16
    private int childHeight; // 高度 28

    private OnInputTopicTextChangedListener textChangedListener;// 监听器
    private TopicChipView.OnRemoveTopicListener removeListener;
    private OnBackFromAddTopicViewCallBack backListener; // 从 FansTopicView 返回时的回调
    private ResultCallback<RankModel> clickCallback; // 点击话题的回调

    private FansGroup groupModel; // 粉丝圈
    private ArrayList<RankModel> topics;

    /**
     * The maximum number of chips shown. Reaching it also switches the add icon to the edit icon,
     * and in edit mode it replaces the input field with a tip.
     */
    private int maxChildCount = 3;
    private boolean hintLayoutDisabled = false;
    private boolean editMode = false;
    private boolean showAddControl = false;

    /**
     * A copy of the field's text, kept so onMeasure can size the field without reading the
     * EditText.
     */
    private String inputText = "";
    private boolean layoutCenter = false;
    /**
     * Holds one entry per row: the row's content width without the outer margins and without the
     * trailing gap. It is rebuilt on each measure pass only while layoutCenter is set.
     */
    private ArrayList<Integer> lineWidths;

    /**
     * editMode is fixed here and decides which trailing control exists; only one of inputField and
     * addButton is created, and the other stays null.
     */
    public TopicTagsView(@NonNull final Context context, boolean editMode) {
        super(context);

        this.editMode = editMode;
        spacing = UiUtils.dpToPx(16);
        childHeight = UiUtils.dpToPx(28);

        if (this.editMode) {                                                           // 编辑模式
            inputField = new EditText(context);
            inputField.setHint("添加标签...");
            inputField.setPadding(0, 0, 0, 0);
            inputField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            inputField.setBackground(null);
            inputField.setTextSize(15F);
            inputField.setSingleLine(true);
            inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // IME_NULL covers the hardware Enter key. Both cases call dismissCurrent
                    // rather than committing a tag, and returning true consumes the action.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                        TalkUiManager.getInstance().dismissCurrent();
                        return true;
                    }
                    return false;
                }
            });

            inputField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    inputText = String.valueOf(s);

                    if (textChangedListener != null) {
                        textChangedListener.onTextChanged(inputText);
                    }

                    // Requesting a layout makes onMeasure resize the field to the new text width.
                    requestLayout();
                }

                public void afterTextChanged(Editable s) {

                }
            });

            addView(inputField);

        }
        else {
            addButton = new View(context);
            addButton.setBackgroundResource(R.drawable.add_topic);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker receives groupModel and the same list given to setTopics, so
                    // setGroupModel has to be called before the button is tapped. backListener
                    // runs when the picker's view is removed.
                    FansTopicView topicView = new FansTopicView(context, groupModel, topics);
                    TalkUiManager.getInstance().showPopup(
                            topicView,
                            new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    if (backListener != null) {
                                        backListener.onBack();
                                    }
                                }
                            }
                    );
                }
            });

            addView(addButton);
        }

    }

    public void setGroupModel(FansGroup groupModel) {
        this.groupModel = groupModel;
    }

    public void setOnInputTopicTextChangedListener(OnInputTopicTextChangedListener textChangedListener) {
        this.textChangedListener = textChangedListener;
    }

    public void setOnRemoveTopicClickListener(TopicChipView.OnRemoveTopicListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setClickCallback(ResultCallback<RankModel> clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setOnBackFromAddTopicViewCallBack(OnBackFromAddTopicViewCallBack backListener) {
        this.backListener = backListener;
    }

    public void setTopics(ArrayList<RankModel> topics, boolean showAddControl) {
        this.topics = topics;
        this.showAddControl = showAddControl;

        // Clearing all views also removes the trailing control; it is added back below only when
        // showAddControl is set.
        removeAllViews();

        if (this.topics != null && topics.size() > 0) {
            // Topics past the cap are dropped from display; for example, with 5 topics and a cap
            // of 3, only the first three get chips.
            for (int i = 0; i < Math.min(maxChildCount, this.topics.size()); i++) {                      // 超过最大数量的不显示
                final RankModel model = topics.get(i);
                TopicChipView chip = new TopicChipView(getContext(), model, editMode);
                if (editMode) {                                                                 // 正在编辑
                    // In edit mode a tap anywhere on the chip removes the topic, the same as the
                    // chip's own remove control.
                    chip.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (removeListener != null) {
                                removeListener.onRemove(model);
                            }
                        }
                    });
                    chip.setOnRemoveTopicClickListener(removeListener);
                }
                else {
                    chip.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (clickCallback != null) {
                                clickCallback.onResult(model);                                // 点击话题
                            } else {
                                RankView rankView = new RankView(getContext(), model);
                                TalkUiManager.getInstance().showPopup(rankView, new ActionCallbacks.ActionCallback());
                                // The score update is sent with an empty callback, so its result
                                // is ignored.
                                FansGroupManager.getInstance().addTopicScore(model.topicId, new ResultCallback() {
                                    @Override
                                    public void onResult(Object o) {
                                    }
                                });
                            }
                        }
                    });
                }

                addView(chip);
            }
        }

        /************* Start ********************* * 处理最底下的那个 “话题” */

        if (showAddControl) {

            if (!this.editMode) {                                                                   // 非编辑模式
                // addView rejects a child that still has a parent, so the button is detached
                // before it is added again.
                UiUtils.detachFromParent(addButton);                                                // 从旧父布局中移除
                addView(addButton);
                // At or above the cap the button shows the edit icon instead of the add icon; for
                // example, 3 of 3 topics gives the edit icon.
                if (this.topics != null && this.topics.size() >= maxChildCount) {
                    addButton.setBackgroundResource(R.drawable.edit_topic);
                }
                else {
                    addButton.setBackgroundResource(R.drawable.add_topic);
                }
            }else {
                // At the cap no field is added, so the last child is a chip and onMeasure's
                // trailing-control branch does not apply.
                if (topics != null && topics.size() >= maxChildCount) {
                    ClickGuard.showTip(TalkUiManager.maxTopicsTip);
                }
                else {
                    // Clearing the text fires onTextChanged, which resets inputText and reports an
                    // empty string to the listener.
                    inputField.setText("");
                    UiUtils.detachFromParent(inputField);
                    addView(inputField);
                    inputField.requestFocus();
                    ClickGuard.showKeyboard(inputField);                                                     // 显示键盘
                }
            }
        }

        /************* End ********************* * 处理最底下的那个 “话题” */

    }

    /**
     * Zero and negative values are ignored. A new cap only takes effect on the next setTopics
     * call.
     */
    public void setMaxChildCount(int maxChildCount) {
        if (maxChildCount > 0) {
            this.maxChildCount = maxChildCount;
        }
    }

    public void setLayoutCenter(boolean layoutCenter) {
        this.layoutCenter = layoutCenter;
    }

    public void hideAddButton() {
        addButton.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = MeasureSpec.getSize(widthMeasureSpec);

        if (layoutCenter) {
            lineWidths = new ArrayList<>();
        }

        // Each row's running width starts with both outer margins and adds every child's width
        // plus a half-spacing gap.
        int allW = spacing * 2;
        int allH = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // The trailing control gets its special size only when it is the last child and
            // showAddControl is set.
            if (showAddControl && i == getChildCount() - 1 && (child == addButton || child == inputField)) {     // 最后一个子视图
                if (!editMode) {
                    if (addButton.getVisibility() == VISIBLE) {
                        UiUtils.measureExact(child, childHeight, childHeight);
                    }
                }
                else {                                                               // 编辑模式，最后一个是输入框
                    if (!hintLayoutDisabled) {
                        // The field is sized to the hint until the typed text has more characters
                        // than the hint; the comparison counts characters, while the width itself
                        // is measured in pixels at 15dp.
                        if (!TextUtils.isEmpty(inputText) && inputText.length() > inputField.getHint().toString().length()) {

                            // 如果输入了字段，就按照输入字段的长度，测量
                            UiUtils.measureExact(child,
                                    TextHelper.measureTextWidth(UiUtils.dpToPx(15), inputText),
                                    childHeight);
                        }
                        else {
                            UiUtils.measureExact(child,                                              // 否则按照hint的长度进行测量
                                    TextHelper.measureTextWidth(UiUtils.dpToPx(15), inputField.getHint().toString()),
                                    childHeight);
                        }
                    }
                }
            }
            else {
                UiUtils.measureExact(child, 0, 0);
            }

            // For example, with maxW 1000, spacing 48 and chips 300 wide: allW goes 96 to 420 to
            // 744; the third chip gives 1044, which is not below 1000, so it wraps and records 744
            // − 96 − 24 = 624 for the first row. Only the first child adds the first row's height;
            // each later row adds its height in the wrap branch.
            if (allW + child.getMeasuredWidth() < maxW) {                                   // 每一个child 得宽度+allW   小于控件宽度
                if (i == 0) {
                    allH += child.getMeasuredHeight();
                }
                allW += child.getMeasuredWidth();
                allW += spacing / 2;
            }
            else {

                if (layoutCenter && lineWidths != null) {
                    lineWidths.add(allW - spacing * 2 - spacing / 2);
                }

                allH += child.getMeasuredHeight();
                allH += spacing / 2;

                allW = spacing * 2;

                allW += child.getMeasuredWidth();
                allW += spacing / 2;

            }
        }

        if (layoutCenter && lineWidths != null) {
            lineWidths.add(allW - spacing * 2 - spacing / 2);
        }

        // Adds one spacing of bottom padding under the last row.
        allH += spacing;

        Logger2.debug("alice topicsView onMeasure=" +allH);
        setMeasuredDimension(maxW, allH);               // 确定最大宽度和最大高度
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = spacing;
        // Outside edit mode the first row starts half a spacing down and rows step by height plus
        // half a spacing; in edit mode the first row starts at the top and rows step by height
        // only.
        int y = editMode ? 0 : spacing / 2;

        int lineIndex = 0;

        // Relies on lineWidths from the last measure pass. Each row starts at (width − rowWidth) /
        // 2; for example, (1000 − 624) / 2 = 188.
        if (layoutCenter && lineWidths.size() > 0) {
            x = (getMeasuredWidth() - lineWidths.get(0)) / 2;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // Wraps on the same width budget as onMeasure, with one spacing reserved on each side.
            if (x + child.getMeasuredWidth() > getMeasuredWidth() - spacing) {
                lineIndex++;
                x = spacing;

                if (layoutCenter && lineWidths.size() >= lineIndex + 1) {
                    x = (getMeasuredWidth() - lineWidths.get(lineIndex)) / 2;
                }

                if (editMode) {
                    y += child.getMeasuredHeight();
                } else {
                    y += child.getMeasuredHeight();
                    y += spacing / 2;
                }
            }

            UiUtils.layoutAt(child, x, y);
            x += child.getMeasuredWidth();
            x += spacing / 2;
        }

        // Below the cap in edit mode, the field is moved down by dpToPx(18) / 2, which is 9dp,
        // from the position the loop gave it, so this must run after the loop.
        if (topics != null &&  topics.size() < maxChildCount) {
            if (editMode) {                                                               // 输入框下移 9dp
                UiUtils.layoutAt(inputField, inputField.getLeft(), inputField.getTop() + UiUtils.dpToPx(18) / 2);

            }

        }

    }

    interface OnInputTopicTextChangedListener {

        void onTextChanged(String text);
    }

    interface OnBackFromAddTopicViewCallBack {

        void onBack();
    }
}
