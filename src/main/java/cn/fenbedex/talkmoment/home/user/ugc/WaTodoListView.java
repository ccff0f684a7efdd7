package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.WaAutoLinkTextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ClickGuard;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.UserProfile;

import zmcn.fenbedex.zm.R;

public class WaTodoListView extends LinearLayout {


    /**
     * One checklist row's data. status 1 is shown as done and any other value as not done; id and
     * tid are filled in from the server response after save().
     */
    public static class WaTodoListItemModel extends WaJSONModel implements Cloneable {
        @JsonField(key = "id")
        int id;
        @JsonField(key = "tid")
        int tid;
        @JsonField(key = "content")
        String content;
        @JsonField(key = "status")
        int status;
        @JsonField(key = "owner")
        int owner;

        @JsonField(key = "created_at")
        long created_at;

        /**
         * Has no JsonField annotation and starts true, so a row made by addItem takes focus and
         * opens the keyboard once; setModel(WaTodoListModel) clears it for rows loaded from a
         * saved list.
         */
        boolean mIsJustInserted = true;

        public WaTodoListItemModel() {
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getTid() {
            return tid;
        }

        public void setTid(int tid) {
            this.tid = tid;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getOwner() {
            return owner;
        }

        public void setOwner(int owner) {
            this.owner = owner;
        }

        public long getCreated_at() {
            return created_at;
        }

        public void setCreated_at(long created_at) {
            this.created_at = created_at;
        }

        /**
         * Object.clone makes a shallow copy; the catch path returns this same instance instead.
         */
        @Override
        public WaTodoListItemModel clone() {
            try {
                return (WaTodoListItemModel) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    /**
     * The whole checklist, with the list-level fields that go with its items.
     */
    public static class WaTodoListModel extends WaJSONModel implements Cloneable {

        /**
         * Stays -1 until a save succeeds, and save() uses it to choose between creating and
         * updating.
         */
        @JsonField(key = "id")
        int id = -1; // todo_list_id
        /**
         * Items in display order, with no JsonField annotation; save() passes a filtered copy of
         * it rather than this list itself.
         */
        List<WaTodoListItemModel> list = new ArrayList<>(); // items

        @JsonField(key = "uid")
        int uid;
        @JsonField(key = "group")
        String group;

        @JsonField(key = "name")
        String name;
        @JsonField(key = "descr")
        String descr;

        @JsonField(key = "visible")
        boolean visible;

        @JsonField(key = "classify")
        String classify;

        @JsonField(key = "type")
        String type;
        @JsonField(key = "status")
        int status;

        @JsonField(key = "created_at")
        long created_at;

        List<UserProfile> user = new ArrayList<>();

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public List<WaTodoListItemModel> getList() {
            return list;
        }

        public void setList(List<WaTodoListItemModel> list) {
            this.list = list;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescr() {
            return descr;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }

        public boolean getVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public String getClassify() {
            return classify;
        }

        public void setClassify(String classify) {
            this.classify = classify;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getCreated_at() {
            return created_at;
        }

        public void setCreated_at(long created_at) {
            this.created_at = created_at;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        /**
         * Shallow, so the clone shares list and user with the original; save() gives its copy a
         * new list before filtering for that reason.
         */
        @Override
        public WaTodoListModel clone() {
            try {
                return (WaTodoListModel) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    /**
     * Set only by the edit constructor and run after every text change and row deletion; show mode
     * leaves it null and never calls it.
     */
    private Runnable changeListener;

    /**
     * Fixed 38 dp row that appends an empty item at the end of the list when tapped.
     */
    class AddFooterView extends FrameLayout {

        private ImageView icon;
        private TextView label;

        public AddFooterView(@NonNull Context context) {
            super(context);

            icon = new ImageView(context);
            icon.setImageResource(R.drawable.todolist_add);
            addView(icon);

            label = new TextView(context);
            label.setTextColor(0xffbababa);
            label.setTextSize(16);
            label.setText("添加新内容");
            addView(label);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Drops rapid repeat taps and taps after the hosting context is gone, so one
                    // tap adds at most one row.
                    if (ClickGuard.isFastClick()) return;
                    if (ClickGuard.isContextDestroyed(getContext())) return;

                    // Appending at model.list.size() also puts the new view just before this
                    // footer, because rows fill child indices 0 to size-1 and the footer is the
                    // last child.
                    addItem(model.list.size());
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = UiUtils.dpToPx(38);

            UiUtils.measureSquare(icon, UiUtils.dpToPx(18));
            // Zero specs are UNSPECIFIED, so the label takes its natural size.
            label.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centers the 18 dp icon vertically, e.g. (38 - 18) / 2 = 10 dp from the top, and 12
            // dp from the left edge.
            UiUtils.layoutAt(icon, UiUtils.dpToPx(12), (this.getMeasuredHeight() - icon.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(label, icon.getRight() + UiUtils.dpToPx(12),
                    (this.getMeasuredHeight() - label.getMeasuredHeight() ) / 2);
        }
    }

    /**
     * One row. Its views depend on the outer mode, which is read in the constructor, so rows must
     * only be built after the mode is set.
     */
    class TodoListItem extends WaBaseRecycleItem<WaTodoListItemModel> implements Checkable {
        private CheckBox mCheckBox;
        private ImageView mDelete; // 只有在编辑状态下显示
        private TextView mContent;

        private final int mPaddingVerticalText = UiUtils.dpToPx(8);

        public TodoListItem(@NonNull Context context) {
            super(context);

            mCheckBox = new CheckBox(context);
            mCheckBox.setButtonDrawable(R.drawable.check_box_bg);
            // The box ignores its own taps; it changes only through setChecked, from the model or
            // from the row click in show mode.
            mCheckBox.setClickable(false);
            addView(mCheckBox);

            if (mode == EDIT_STATE) {
                mContent = new EditText(context);
                mContent.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Also fires when onModelChanged calls setText, so loading a row runs
                        // changeListener too; mModel must be set before any text is set.
                        mModel.content = mContent.getText().toString();
                        changeListener.run();
                    }
                });
                mContent.setFilters(new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                // Only an insertion that is exactly a newline string triggers
                                // this. Returning the replaced part of dest leaves the text as it
                                // was, so the newline never enters the field, and a new row is
                                // added right after this one.
                                if ("\n".equals(source) || "\r\n".equals(source)) { // 监听回车
                                    addItem(model.list.indexOf(mModel) + 1);
                                    return dest.subSequence(dstart, dend);
                                } else {
                                    return null;
                                }
                            }
                        }
                });

            } else {
                mContent = new WaAutoLinkTextView(context);
                // Keeps status at exactly 1 or 0 whenever setChecked changes the box.
                mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        mModel.status = b?1:0;
                    }
                });
            }

            mContent.setBackground(null);
            mContent.setPadding(0,0,0,0);

            mContent.setTextSize(16);
            mContent.setTextColor(0xff424242);
            mContent.setHint("输入代办事项");

            mContent.setFocusable(true);
            addView(mContent);

            if (mode == EDIT_STATE) {
                mDelete = new ImageView(context);
                mDelete.setPadding(UiUtils.dpToPx(8), UiUtils.dpToPx(8), UiUtils.dpToPx(8), UiUtils.dpToPx(8));
                mDelete.setImageResource(R.drawable.delete_todolist_item);
                mDelete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ClickGuard.isFastClick()) return;

                        // The child index equals the row's list index, so the view is removed
                        // first, while indexOf can still find the item in the list.
                        WaTodoListView.this.removeViewAt(model.list.indexOf(mModel));
                        model.list.remove(mModel);
                        changeListener.run();
                    }
                });
                addView(mDelete);
            }

            if (mode == SHOW_STATE) {
                setOnItemClickListener(new WaRecycleView.OnItemClickListener<WaTodoListItemModel>() {
                    @Override
                    public void onItemClick(final WaTodoListItemModel model, View view) {
                        // Flips status optimistically: 0 becomes 1 and 1 becomes 0. Every failure
                        // path below applies the same flip again to restore the old value.
                        model.status = (model.status + 1) % 2;
                        // The parameter named model shadows the outer field, so the list's group
                        // is read through WaTodoListView.this.
                        FansGroupManager.getInstance().fetchGroupInfo(WaTodoListView.this.model.group, new ArgErrorCallback<FansGroup>() {
                            @Override
                            public void onError(Exception e, FansGroup fansGroup) {
                                // The item is stored only when the group loaded without error and
                                // is verified.
                                if (e == null && fansGroup != null && fansGroup.verified) {
                                    WaTodoListApi.putTodoItem(model, new ArgErrorCallback<WaTodoListItemModel>() {
                                        @Override
                                        public void onError(Exception e, final WaTodoListItemModel waTodoListItemModel) {
                                            if (e == null && waTodoListItemModel != null) {
                                                // Posting moves the view changes onto this view's UI
                                                // message queue.
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // An unchecked row moves to child 0 and a checked
                                                        // row to the last index, which matches setModel's
                                                        // done-at-end order. Show mode has no footer, so the
                                                        // last index is free.
                                                        if (model.status == 0) {
                                                            WaTodoListView.this.removeView(TodoListItem.this);
                                                            WaTodoListView.this.addView(TodoListItem.this,0);
                                                        } else {
                                                            WaTodoListView.this.removeView(TodoListItem.this);
                                                            WaTodoListView.this.addView(TodoListItem.this,
                                                                    WaTodoListView.this.getChildCount());
                                                        }
                                                        onModelChanged(model);
                                                    }
                                                });
                                            } else {
                                                model.status = (model.status + 1) % 2;
                                            }
                                        }
                                    });
                                } else {
                                    model.status = (model.status + 1) % 2;
                                    // A group that loaded but is not verified shows a prompt to
                                    // join and opens that group; a failed lookup only restores the
                                    // status.
                                    if (e == null && fansGroup != null) {
                                        TalkUiManager.getInstance().showResultToast("请先加入圈子");
                                        FansGroupManager.getInstance().openGroupWithDefaults(getContext(), fansGroup);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void setModel(WaTodoListItemModel model) {
            mModel = model;
            if(mModel == null) return;
            // Only newly inserted rows take focus. The keyboard request is posted 200 ms later, so
            // it runs after addItem has added this row to the layout.
            if (mModel.mIsJustInserted) {
                mModel.mIsJustInserted = false;
                mContent.requestFocus();

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ClickGuard.showKeyboard(mContent);
                    }
                },200);
            }
            onModelChanged(mModel);
        }

        /**
         * Sets the check and strikethrough, then the text; in edit mode setText fires the text
         * watcher.
         */
        @Override
        protected void onModelChanged(WaTodoListItemModel model) {
            setChecked(model.status == 1);

            mContent.setText(model.content);
        }

        /**
         * Height is 8 dp + text height + 8 dp. In edit mode, for a 360 dp width, the text gets 360
         * - 24 - 4 - 18 - 30 = 284 dp; in show mode it gets 360 - 24 - 12 - 18 = 306 dp. A height
         * spec of 0 lets the text wrap to its natural height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = mPaddingVerticalText;

            UiUtils.measureSquare(mCheckBox, UiUtils.dpToPx(18));
            if (mode == EDIT_STATE) {
                UiUtils.measureSquare(mDelete, UiUtils.dpToPx(30));
                mContent.measure(View
                        .MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPx(12) * 2 - UiUtils.dpToPx(4)
                                - mCheckBox.getMeasuredWidth() - mDelete.getMeasuredWidth(),
                                MeasureSpec.EXACTLY), 0);
            } else {
                mContent.measure(View
                        .MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPx(12) * 2 - UiUtils.dpToPx(12)
                                        - mCheckBox.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        0);
            }
            height += mContent.getMeasuredHeight();
            height += mPaddingVerticalText;
            setMeasuredDimension(width, height);

        }

        /**
         * The checkbox sits 12 dp in and 2 dp below the text top, and the text starts 12 dp after
         * it (42 dp). In edit mode the 30 dp delete button follows the text, e.g. 326 to 356 dp
         * for a 360 dp row, raised 4 dp to line up with the text.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            UiUtils.layoutAt(mCheckBox, UiUtils.dpToPx(12), mPaddingVerticalText + UiUtils.dpToPx(2));
            UiUtils.layoutAt(mContent, mCheckBox.getRight() + UiUtils.dpToPx(12),
                    mPaddingVerticalText);
            if (mode == EDIT_STATE) {
                UiUtils.layoutAt(mDelete, mContent.getRight(), mPaddingVerticalText - UiUtils.dpToPx(4));
            }
        }

        /**
         * setPaintFlags replaces every flag, so anti-aliasing is passed in both cases and only the
         * strikethrough toggles.
         */
        @Override
        public void setChecked(boolean b) {
            mCheckBox.setChecked(b);
            mContent.setPaintFlags(b ? Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG
                    : Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        public boolean isChecked() {
            return mCheckBox.isChecked();
        }

        @Override
        public void toggle() {
            mCheckBox.toggle();
        }
    }

    /**
     * Replaced by resetModel and setModel. In edit mode child i shows list item i and the footer
     * follows the last row; the row handlers depend on this.
     */
    public WaTodoListModel model;

    /**
     * 两种mode
     */
    private static final int EDIT_STATE = 1;
    /**
     * mode is fixed when the view is built; rows read it in their constructors and while measuring
     * and laying out.
     */
    private static final int SHOW_STATE = 0;

    private int mode;

    /**
     * Set only by the edit constructor and copied into the model by resetModel.
     */
    private String group;


    /**
     * The order matters. group must be set before resetModel copies it, and changeListener before
     * addItem(0), whose setText fires the text watcher that runs the listener.
     */
    public WaTodoListView(Context context, final String group, Runnable listener) {
        this(context, EDIT_STATE);

        this.group = group;
        this.changeListener = listener;

        resetModel();
        addItem(0);
    }

    /**
     * Read-only view with no footer or listener; model stays null until setModel is called.
     */
    public WaTodoListView(Context context) {
        this(context, SHOW_STATE);
    }

    private WaTodoListView(Context context, int mode) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        this.mode = mode;

        if (this.mode == EDIT_STATE) {
            // The footer is added before any row, so later rows inserted at indices up to the list
            // size stay ahead of it.
            setFooterView(new AddFooterView(context));
        }

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xffffffff);
        bg.setCornerRadius(UiUtils.dpToPx(3));
        bg.setStroke(UiUtils.dpToPx(1), 0xffE5E5E5);

        setBackground(bg);
        setPadding(0, UiUtils.dpToPx(6), 0, UiUtils.dpToPx(6));
    }

    public void setFooterView(View footerView) {
        addView(footerView);
    }

    /**
     * Builds a fresh, unsaved model (id -1) for the current group and user; existing row views are
     * left as they are.
     */
    public void resetModel() {
        model = new WaTodoListModel();
        model.list = new ArrayList<>();
        model.classify = "";
        model.uid = AppSettings.getUid();
        model.group = group;
        model.name = "";  // 暂不填
        model.descr = ""; // 暂不填
        model.visible = true;
        model.type = "todo";
        model.status = 0;
        model.user = new ArrayList<UserProfile>();
    }

    protected TodoListItem getItemView() {
        return new TodoListItem(getContext());
    }

    /**
     * Reorders the given list in place, keeping done items in their relative order: [A(1), B(0),
     * C(1), D(0)] becomes [B, D, A, C]. It then rebuilds every row; a null list leaves the old
     * rows on screen.
     */
    public void setModel(WaTodoListModel model) {
        this.model = model;

        List<WaTodoListItemModel> itemModels = this.model.list;
        if (itemModels != null) {
            // 已完成的移到末尾
            List<WaTodoListItemModel> done = new ArrayList<>();
            for (WaTodoListItemModel item : itemModels) {
                if (item.status == 1) done.add(item);
            }
            for (WaTodoListItemModel item : done) {
                itemModels.remove(item);
                itemModels.add(item);
            }

            clearItemViews();
            for (WaTodoListItemModel item : itemModels) {
                TodoListItem itemView = getItemView();
                // Loaded rows must not grab focus or open the keyboard.
                item.mIsJustInserted = false;
                itemView.setModel(item);
                // Show mode appends at the end; edit mode inserts just before the footer, which
                // stays last.
                if (mode == SHOW_STATE) {
                    addView(itemView, getChildCount());
                } else {
                    // 记得footview
                    addView(itemView, getChildCount() - 1);
                }
            }
        }
    }

    /**
     * Walks from the end so removing a child never shifts a child that is still to be checked; the
     * footer is kept.
     */
    public void clearItemViews() {
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View child = getChildAt(i);
            if (child instanceof TodoListItem) {
                removeView(child);
            }
        }
    }

    /**
     * position must be from 0 to list size and is used both as the list index and as the child
     * index. With rows [a, b] and the footer, addItem(1) gives [a, new, b] and children [a, new,
     * b, footer].
     */
    public void addItem(int position) {
        WaTodoListItemModel item = new WaTodoListItemModel();
        model.list.add(position, item);
        TodoListItem itemView = getItemView();
        itemView.setModel(item);
        addView(itemView, position);
    }

    public void save(final ErrorCallback callback) {
        // Shallow copy: tmp shares every field with model, including the list.
        WaTodoListModel tmp = model.clone();

        // The copy gets a new list so the filtering below leaves model.list alone; the item
        // objects themselves are still shared.
        tmp.list = new ArrayList<>();
        for (WaTodoListItemModel item : model.list) {
            // Rows with empty content are not sent, e.g. three rows with one left blank send two.
            if (StringUtils.isNotEmpty(item.getContent())) {
                tmp.list.add(item);
            }
        }

        // An id of -1 means the list has never been saved, so it is created with post. Any id of
        // zero or more updates it with put. On success the returned ids are stored (the items are
        // shared with tmp.list), so the next save becomes a put and a shown item can be ticked.
        if (model.id >= 0) {
            WaTodoListApi.putTodoList(tmp, new ArgErrorCallback<WaTodoListModel>() {
                @Override
                public void onError(Exception e, WaTodoListModel waTodoListModel) {
                    // A null result passes the exception on; onError(null) below is the success
                    // signal.
                    if (waTodoListModel == null) {
                        callback.onError(e);
                    } else {
                        model.id = waTodoListModel.id;
                        // Response items are matched to tmp.list by index, so the returned list
                        // has to come back in the same order and be at least as long.
                        for (int i = 0; i < tmp.list.size(); i++) {
                            tmp.list.get(i).id = waTodoListModel.list.get(i).id;
                            tmp.list.get(i).tid = waTodoListModel.id;
                        }
                        callback.onError(null);
                    }
                }
            });
        } else {
            WaTodoListApi.postTodoList(tmp, new ArgErrorCallback<WaTodoListModel>() {
                @Override
                public void onError(Exception e, WaTodoListModel waTodoListModel) {
                    // Handled the same way as the put branch: a null result fails, otherwise the
                    // ids are copied back by index.
                    if (waTodoListModel == null) {
                        callback.onError(e);
                    } else {
                        model.id = waTodoListModel.id;
                        for (int i = 0; i < tmp.list.size(); i++) {
                            tmp.list.get(i).id = waTodoListModel.list.get(i).id;
                            tmp.list.get(i).tid = waTodoListModel.id;
                        }
                        callback.onError(null);
                    }
                }
            });
        }
    }

}
