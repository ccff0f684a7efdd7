/*
 * Shows the saved UGC drafts in a list under a title bar. Tapping a draft opens it in the editor,
 * and a long press offers to delete it. Drafts are read from UgcDraftStore in time order and added
 * to the recycle adapter once, at construction. Each row is a WaDraftItem that binds one UgcList
 * in onModelChanged. A tap loads the draft's text and first group into a WaEditUGCView, records
 * the draft's itemType as the store's current draft id and dismisses this view. A new editor is
 * built and shown 500 ms later only when none was supplied; otherwise the supplied one is refilled
 * and reused.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.widget.SheetDialog;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import unnamed.TimeFormatter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaDraftView extends ViewGroup {

    private TitleBar2 titleBar;
    private WaRecycleView<UgcList> draftList;
    private WaRecycleAdapter draftAdapter;

    /**
     * May be null when passed in; the row click handler then builds an editor and stores it back
     * into this field.
     */
    private WaEditUGCView editView; // 先保存一个，后面其它可以复用

    private SheetDialog deleteDialog;

    public WaDraftView(Context context, WaEditUGCView editView) {
        super(context);

        this.setBackgroundColor(Color.WHITE);
        this.editView = editView;

        titleBar = new TitleBar2(this.getContext());
        titleBar.setTitle("草稿箱");
        this.addView(titleBar);

        draftList = new WaRecycleView<UgcList>(context) {
            @Override
            protected WaBaseRecycleItem<UgcList> getItemView(ViewGroup parent, int viewType) {
                return new WaDraftItem(this.getContext());
            }
        };
        // Both loadDrafts and the delete action in each row change the list through this adapter.
        draftAdapter = draftList.getAdapter();

        this.addView(draftList);


        // A 16dp blank footer leaves empty space under the last draft.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(16));
        View footerView = new View(this.getContext());
        footerView.setLayoutParams(lp);
        draftList.setFooterView(footerView);

        // Drafts are loaded once, when the view is constructed.
        this.loadDrafts();

    }

    public void loadDrafts() {

        // The store returns the drafts already sorted by time, so the adapter shows them in that
        // order without sorting again.
        ArrayList<UgcList> models = UgcDraftStore.getInstance().getDraftsSortedByTime();
        draftAdapter.addAll(models);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A bare width passed as a spec carries mode UNSPECIFIED, so the title bar picks its own
        // height. That height must be known first because the list only gets what is left.
        titleBar.measure(width, 0);
        UiUtils.measureExact(draftList, width, height - titleBar.getMeasuredHeight());
        this.setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Title bar at the top-left, list directly under its bottom edge; the list was already
        // sized to the leftover height in onMeasure.
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(draftList, 0, titleBar.getBottom());

    }

    /**
     * One draft row with a fixed height of 92dp: a header label, group chips, a one-line
     * plain-text brief, the formatted time and a 1dp divider on the bottom edge.
     */
    class WaDraftItem extends WaBaseRecycleItem {

        /**
         * Set in onModelChanged; the click and long-click handlers read it, so they act on
         * whichever draft the recycled row currently shows.
         */
        private UgcList mModel;
        private TextView mTitle;
        private GroupSelectorView mGroupsBar;
        private TextView mBriefView;
        private TextView mTime;
        private View mLine;

        public WaDraftItem(Context context) {
            super(context);

            this.setBackgroundResource(R.drawable.view_bg_selector);

            mTitle = new TextView(this.getContext());
            mTitle.setTextSize(16);
            mTitle.setTextColor(0xFF424242);
            mTitle.setText("投稿至：");
            mTitle.getPaint().setFakeBoldText(true);
            mTitle.setGravity(Gravity.CENTER_VERTICAL);
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            mTitle.setSingleLine();

            this.addView(mTitle);

            mGroupsBar = new GroupSelectorView(this.getContext(), null);
            mGroupsBar.hideArrow();
            this.addView(mGroupsBar);

            mBriefView = new TextView(this.getContext());
            mBriefView.setTextSize(15);
            mBriefView.setTextColor(0xFF424242);
            mBriefView.setSingleLine();
            mBriefView.setEllipsize(TextUtils.TruncateAt.END);

            this.addView(mBriefView);

            mTime = new TextView(this.getContext());
            mTime.setTextSize(12);
            mTime.setTextColor(0xFF808080);

            this.addView(mTime);

            mLine = new View(this.getContext());
            mLine.setBackgroundColor(0xFFf1f3f5);

            this.addView(mLine);

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The groups are copied into a new list, but only the first entry is ever
                    // passed to the editor.
                    ArrayList<FansGroup> models = new ArrayList<>();
                    for (int i = 0; i < mModel.items.size(); ++i) {
                        models.add(mModel.items.get(i));
                    }

                    if (WaDraftView.this.editView == null) {

                        // A new editor is built with no group. The draft text and first group are
                        // then loaded into it.
                        WaDraftView.this.editView = new WaEditUGCView(WaDraftItem.this.getContext(), (FansGroup) null);

                        WaDraftView.this.editView.loadFromRaw(mModel.title);

                        if (models.size() > 0) {
                            WaDraftView.this.editView.setFansGroupModel(models.get(0));
                        } else {
                            WaDraftView.this.editView.setFansGroupModel(null);
                        }

                        // The draft is identified by its itemType value; the long-press delete
                        // passes the same value to deleteDraft.
                        UgcDraftStore.getInstance().setCurrentDraftId(mModel.itemType);

                        TalkUiManager.getInstance().dismissCurrent();

                        // This view is dismissed first, and the new editor is shown 500 ms later
                        // through TalkUiManager.
                        TalkUiManager.getInstance().postDelayed(new BaseTask() {
                            @Override
                            public void execute() {
                                TalkUiManager.getInstance().showView(WaDraftView.this.editView);
                            }
                        }, 500);

                    } else {

                        // The editor's areas are cleared before the draft is loaded, so earlier
                        // content does not mix with the draft. The text is also passed to
                        // setOriginalText.
                        WaDraftView.this.editView.clearAreas();

                        WaDraftView.this.editView.loadFromRaw(mModel.title);

                        WaDraftView.this.editView.setOriginalText(mModel.title);

                        if (models.size() > 0) {
                            WaDraftView.this.editView.setFansGroupModel(models.get(0));
                        } else {
                            WaDraftView.this.editView.setFansGroupModel(null);
                        }

                        UgcDraftStore.getInstance().setCurrentDraftId(mModel.itemType);

                        // In this branch the draft list is dismissed and no view is shown here.
                        TalkUiManager.getInstance().dismissCurrent();

                    }

                }
            });

            this.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<String> models = new ArrayList<>();
                    models.add("删除");

                    // The plain text is shortened for the dialog title. A text over 10 characters
                    // keeps its first 10: "hello world!!" becomes "[hello worl...]", while a text
                    // starting with "[" only gets "..." added. A short text such as "hi" becomes
                    // "[hi]"; one starting with "[" is left as it is.
                    String title = MessageUtils.toPlainText(mModel.title);
                    if (title == null) {
                        title = "";
                    } else {
                        if (title.length() > 10) {
                            int pos = title.substring(0, 10).indexOf("[");
                            if (pos == 0) {
                                title = title.substring(0, 10) + "...";
                            } else {
                                title = "[" + title.substring(0, 10) + "...]";
                            }
                        } else {
                            int pos = title.indexOf("[");
                            if (pos != 0) {
                                title = "[" + title + "]";
                            }
                        }
                    }

                    // The dialog is kept in a field so the item listener can dismiss it.
                    deleteDialog = new SheetDialog.SheetBuilder()
                            .setTitle("确定要删除" + title + "吗？")
                            .setItems(models)
                            .setCancelable(true)
                            .setItemListener(new SheetDialog.ItemClickListener() {
                                @Override
                                public void onItemClick(String text, int index, int originalIndex) {
                                    // Index 0 is the only item ("删除"). It removes the draft from
                                    // the store by itemType and then from the adapter. Every
                                    // selection ends by dismissing the dialog.
                                    switch (index) {
                                        case 0: {
                                            // delete
                                            UgcDraftStore.getInstance().deleteDraft(mModel.itemType);
                                            draftAdapter.remove(mModel);
                                        }
                                    }
                                    deleteDialog.dismiss();
                                }
                            })
                            .build(WaDraftItem.this.getContext());
                    deleteDialog.show();
                    return true;
                }
            });

        }

        @Override
        protected void onModelChanged(Object model) {
            // The header depends on the groups. With no groups it shows "个人动态" and hides the
            // chips. If the first group's groupId starts with "activity", the chips are hidden and
            // the activity name is shown. Otherwise every group is shown as a chip.
            mModel = (UgcList) model;

            String brief = MessageUtils.toPlainText(mModel.title);
            mBriefView.setText(brief);

            String dateTime = TimeFormatter.formatDateTime(mModel.timestamp);
            mTime.setText(dateTime);

            if (mModel.items.size() > 0) {
                FansGroup model1 = mModel.items.get(0);
                if (model1.groupId.startsWith("activity")) {
                    mGroupsBar.setVisibility(GONE);
                    mTitle.setText("参与活动：" + model1.name);
                } else {
                    mGroupsBar.setVisibility(VISIBLE);
                    mGroupsBar.setGroups(mModel.items);
                    mTitle.setText("投稿至：");
                }
            } else {
                mGroupsBar.setVisibility(GONE);
                mTitle.setText("个人动态");
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The row height is always 92dp, whatever height the spec offers.
            int height = UiUtils.dpToPx(92);

            // The header label is measured at its natural width and an exact 44dp height. If it is
            // wider than the row minus 32dp, it is measured again at that cap so the end is cut
            // off with an ellipsis.
            mTitle.measure(0, MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(44), MeasureSpec.EXACTLY));

            int maxTitleWidth = width - UiUtils.dpToPxRounded(32);
            if (mTitle.getMeasuredWidth() > maxTitleWidth) {
                UiUtils.measureExact(mTitle, maxTitleWidth, UiUtils.dpToPxRounded(44));
            }

            // The group bar gets only the width left over after the header label.
            mGroupsBar.measure(width - mTitle.getMeasuredWidth(), 0);

            int maxWidth = width - UiUtils.dpToPx(32);
            // An exact width of row minus 32dp lets the single-line brief end in an ellipsis
            // instead of growing wider.
            mBriefView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), 0);
            mTime.measure(maxWidth, 0);

            UiUtils.measureExact(mLine, width, UiUtils.dpToPx(1));

            this.setMeasuredDimension(width, height);

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            UiUtils.layoutAt(mTitle, UiUtils.dpToPx(16), 0);
            // The group bar starts 8dp to the left of the header label's right edge, so the two
            // overlap slightly.
            UiUtils.layoutAt(mGroupsBar, mTitle.getRight() - UiUtils.dpToPx(8), 0);

            int x = UiUtils.dpToPx(16);
            // The brief is moved 4dp up into the group bar's bottom, and the time sits 4dp below
            // the brief; both line up 16dp from the left.
            UiUtils.layoutAt(mBriefView, x, mGroupsBar.getBottom() - UiUtils.dpToPx(4));
            UiUtils.layoutAt(mTime, x, mBriefView.getBottom() + UiUtils.dpToPx(4));

            // The divider is placed flush with the bottom of the 92dp row.
            UiUtils.layoutAt(mLine, 0, this.getMeasuredHeight() - mLine.getMeasuredHeight());

        }

    }

}
