/*
 * A ConfirmDialog with OK hidden, whose content is a fixed 296dp menu for one FansGroup. The menu
 * has a follow-toggle row and a quit row, split by a 1px divider. Each row calls FansGroupManager
 * with the group id. Its callback always dismisses the dialog. Only when the result is non-null
 * does it show a toast, call the refresh callback with true and notify the StickAlertListener.
 * Both listeners are read when a tap or callback runs, so they may be set after construction.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.ConfirmDialog;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansGroupMenuView extends ConfirmDialog {

    private final ContentLayout content;
    private final int rowHeight;
    private FansGroup model;
    /**
     * Called with true after a follow or quit call returns a non-null result.
     */
    private ResultCallback refreshListener;

    public void setOnRefreashListaner(ResultCallback cb) {
        refreshListener = cb;
    }

    /**
     * interceptFollow decides whether the follow request is sent. onFollowed and onQuited run
     * after a non-null result.
     */
    interface StickAlertListener {
        public boolean interceptFollow(FansGroup model);

        public void onFollowed(FansGroup model);

        public void onQuited(FansGroup model);
    }

    private StickAlertListener stickAlertListener;

    public void setOnShowStickAlertViewListener(StickAlertListener l) {
        stickAlertListener = l;
    }


    public FansGroupMenuView(Context context, FansGroup model) {
        super(context);
        this.model = model;

        // Shared with ContentLayout, which uses it for the height of both rows.
        rowHeight = UiUtils.dpToPx(50);

        // model must be assigned before this line, because the ContentLayout constructor reads
        // model.hidden to pick the follow label.
        content = new ContentLayout(context);
        setContentView(content);

        setOkVisible(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int vw = View.MeasureSpec.getSize(widthMeasureSpec);
        int vh = View.MeasureSpec.getSize(heightMeasureSpec);

        // content is measured at the full spec size, but its own onMeasure ignores that and sets
        // 296dp by two rows. The dialog adopts that result.
        UiUtils.measureExact(content, vw, vh);
        setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(content, 0, 0);
    }


    class ContentLayout extends ViewGroup {
        private TextView followButton;
        private View divider;
        private TextView quitButton;
        private int padding;
        private int gap;


        public ContentLayout(Context context) {
            super(context);

            setBackgroundResource(R.drawable.dialog_bg2);
            padding = UiUtils.dpToPx(16);
            gap = UiUtils.dpToPx(8);

            // model.hidden picks the label: true shows the cancel-special-follow text, false shows
            // the special-follow text.
            String text = model.hidden ? "取消特别关注" : "特别关注";
            followButton = new TextView(context);
            followButton.setTextColor(-12434878);
            followButton.setTextSize(15);
            followButton.setGravity(Gravity.CENTER);
            followButton.setText(text);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // without a listener the request is always sent; otherwise only when the listener returns true
                    if (stickAlertListener == null || stickAlertListener.interceptFollow(model)) {
                        // Passes model.hidden with the group id. A non-null result in the callback
                        // is treated as success.
                        FansGroupManager.getInstance().setUserTop(model.hidden, model.groupId, new ResultCallback() {
                            @Override
                            public void onResult(Object o) {
                                // Dismisses before the null check, so the menu closes on any
                                // result.
                                dismiss();
                                if (o == null) {
                                    return;
                                }
                                // Reads model.hidden again for the toast. The shown code never
                                // changes it, so the toast matches the label that was tapped.
                                String tip = model.hidden ? "取消特别关注成功" : "特别关注成功";
                                TalkUiManager.getInstance().showDarkToast(tip);
                                if (refreshListener != null) {
                                    refreshListener.onResult(true);
                                }
                                if (stickAlertListener != null) {
                                    stickAlertListener.onFollowed(model);
                                }
                            }
                        });
                    }
                }
            });
            addView(followButton);

            divider = new View(context);
            divider.setBackgroundColor(-1710619);
            addView(divider);

            quitButton = new TextView(context);
            quitButton.setTextColor(-12434878);
            quitButton.setTextSize(15);
            quitButton.setGravity(Gravity.CENTER);
            quitButton.setText("退出圈子");
            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike follow, quitting goes straight to leaveGroup with no intercept check.
                    FansGroupManager.getInstance().leaveGroup(model.groupId, new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                            dismiss();
                            if (o==null){
                                return;
                            }
                            TalkUiManager.getInstance().showDarkToast("退出成功");
                            if (refreshListener != null) {
                                refreshListener.onResult(true);
                            }
                            if (stickAlertListener != null) {
                                stickAlertListener.onQuited(model);
                            }
                        }
                    });
                }
            });
            addView(quitButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is fixed at 296dp whatever the spec. The divider is inset by padding on both
            // sides: 296-32 = 264dp.
            int w = UiUtils.dpToPx(296);

            UiUtils.measureExact(followButton, w, rowHeight);
            UiUtils.measureExact(divider, w - padding * 2, 1);
            UiUtils.measureExact(quitButton, w, rowHeight);

            // Two rows plus the 1px divider: 100dp + 1px when rowHeight is 50dp.
            setMeasuredDimension(w, rowHeight * 2 + 1);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Stacks from the top: follow at 0, divider at rowHeight indented by padding, quit at
            // rowHeight+1.
            int y = 0;

            UiUtils.layoutAt(followButton, 0, y);
            y += followButton.getMeasuredHeight();

            UiUtils.layoutAt(divider, padding, y);
            y += divider.getMeasuredHeight();

            UiUtils.layoutAt(quitButton, 0, y);
        }
    }

}
