/*
 * Career picker screen. At construction it fetches a career list from the server, parses each
 * entry into a UserBadge, and marks the one that matches the current profile career. The list then
 * goes into a recycler wrapped by a StateLayout, which shows either the list, an empty message or
 * an error. Tapping a row moves the selection to that row, redraws the list, sends the choice
 * through UserManager.updateCareer, and closes the current screen once any status comes back. Each
 * row is a Checkable view whose checked state lives in its UserBadge model, not in the view.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.DividerDecoration;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaOccupationPickView extends FrameLayout {
    TitleBar2 titleBar;
    WaRecycleView<UserBadge> itemList;
    WaRecycleAdapter<UserBadge, ?> adapter;
    StateLayout stateView;

    public WaOccupationPickView(@NonNull Context context) {
        super(context);

        setBackgroundColor(0xffeff1f4);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("职业");
        addView(titleBar);

        // Every view type gets the same row class, so the recycler shows a single kind of row.
        itemList = new WaRecycleView<UserBadge>(context) {
            @Override
            protected WaBaseRecycleItem<UserBadge> getItemView(ViewGroup parent, int viewType) {
                return new WaOccupationItem(getContext());
            }
        };

        DividerDecoration decoration = new DividerDecoration(getContext());
        decoration.setInsetEnabled(false);
        decoration.setLineColor(0xfff1f3f5);
        itemList.addItemDecoration(decoration);
        itemList.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object data, View itemView) {
                // The match is by object identity, not equals. Only the row holding the tapped
                // object is marked selected and every other row is cleared, so the previous choice
                // is dropped.
                for (int i = 0; i < adapter.size(); i++) {
                    UserBadge badge = adapter.get(i);
                    if (badge == data) {
                        badge.setSelected(true);
                    } else {
                        badge.setSelected(false);
                    }
                }
                // A full refresh is needed because at least two rows change (the old and the new
                // selection) and their positions are not tracked.
                adapter.notifyDataSetChanged();
                // The callback ignores the status value, so success and failure both dismiss the
                // picker.
                UserManager.getInstance().updateCareer((UserBadge) data, new ResultCallback<Integer>() {
                    @Override
                    public void onResult(Integer status) {
                        TalkUiManager.getInstance().dismissCurrent();
                    }
                });
            }
        });
        // This is read only after the listener is attached. The listener uses this field only when
        // a click arrives, by which time the field is set.
        adapter = itemList.getAdapter();

        // Only the state layout is added to this frame. The list lives inside it, so error and
        // empty states replace the list in the same area.
        stateView = new StateLayout(getContext());
        stateView.setContent(itemList);
        StateConfig stateConfig = new StateConfig();
        stateConfig.setMessage("空空如也~");
        stateView.setConfig(stateConfig);
        // Tapping retry runs this empty handler, so the list is not fetched again.
        stateView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        addView(stateView);

        // The fetch starts as soon as the view is built, so the list stays empty until the
        // response is handled.
        loadCareers();
    }

    /**
     * Requests the list uncached and handles the reply inside a task passed to TalkUiManager.post.
     * An exception or null body, a nonzero err_no, a missing result or list, and malformed JSON
     * each end in stateView.showError().
     */
    private void loadCareers() {
        ApiClient.getUncached("https://chatbot.api.example/profile/user/career/list", new ApiClient.ResultCallback() {
            @Override
            public void onResult(final Exception e, final String result) {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        if (e != null || result == null) {
                            stateView.showError();
                            return;
                        }
                        try {
                            JSONObject data = new JSONObject(result);
                            // optInt returns 0 when the key is absent, so a body without err_no is
                            // treated as success and parsing continues.
                            if (data.optInt("err_no") != 0) {
                                stateView.showError();
                                return;
                            }
                            data = data.optJSONObject("result");
                            // A missing result object becomes a null list here, which takes the
                            // error path below.
                            JSONArray list = data == null ? null : data.optJSONArray("list");
                            if (list == null) {
                                stateView.showError();
                                return;
                            }
                            List<UserBadge> badges = new ArrayList<>();
                            // The profile's career is read once before the loop. Each parsed badge
                            // is marked selected when UserBadge.equals matches it, and the
                            // server's order is kept.
                            UserBadge current = UserManager.getInstance().getProfile().getCareer();
                            for (int i = 0; i < list.length(); i++) {
                                UserBadge badge = JsonHelper.fromJsonObject(UserBadge.class, list.optJSONObject(i));
                                if (badge.equals(current)) {
                                    badge.setSelected(true);
                                } else {
                                    badge.setSelected(false);
                                }
                                badges.add(badge);
                            }
                            adapter.replaceWith(badges);
                            // A reply with err_no 0 and an empty list shows the empty message
                            // rather than an error.
                            stateView.setEmptyVisible(badges.isEmpty());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            stateView.showError();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A spec of 0 is UNSPECIFIED with size 0, which lets the bar pick its own height.
        titleBar.measure(widthMeasureSpec, 0);

        int barHeight = titleBar.getMeasuredHeight();

        // The state view gets exactly the remaining height. For example, 1000px total with a 150px
        // bar leaves 850px.
        stateView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight - barHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The bar sits at the top, so its bottom equals its measured height and the state view
        // starts right under it.
        UiUtils.layoutAt(stateView, 0, titleBar.getBottom());
    }

    /**
     * A 40dp row with a colored tag, the career text and a check mark. Checkable reads and writes
     * the model's selected flag.
     */
    static class WaOccupationItem extends WaBaseRecycleItem<UserBadge> implements Checkable {
        private final int mHeight = UiUtils.dpToPxRounded(40);
        private final int mPaddingHorizonal = UiUtils.dpToPxRounded(16);
        private TextView mTypeTag;
        private TextView mName;
        private ImageView mCheckFlag;

        public WaOccupationItem(@NonNull Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mTypeTag = new TextView(context);
            mTypeTag.setTextSize(10);
            mTypeTag.setTextColor(Color.WHITE);
            mTypeTag.setGravity(Gravity.CENTER);
            addView(mTypeTag);

            mName = new TextView(context);
            mName.setTextColor(0xff424242);
            mName.setTextSize(14);
            mName.setSingleLine();
            mName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mName);

            mCheckFlag = new ImageView(context);
            mCheckFlag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mCheckFlag.setImageResource(R.drawable.occupation_check_flag);
            mCheckFlag.setVisibility(GONE);
            addView(mCheckFlag);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(mTypeTag, UiUtils.dpToPxRounded(28), UiUtils.dpToPxRounded(14));
            UiUtils.measureSquare(mCheckFlag, UiUtils.dpToPxRounded(20));
            // The space left for the name is the row width minus 16dp for gaps, 32dp for padding,
            // the 28dp tag and the 20dp check. At 1px per dp, a 360px row leaves 360 - 16 - 32 -
            // 28 - 20 = 264px.
            int availableWidth = measuredWidth - UiUtils.dpToPxRounded(8 * 2) - mPaddingHorizonal * 2 - mTypeTag.getMeasuredWidth() - mCheckFlag.getMeasuredWidth();
            float widthPerferred = Layout.getDesiredWidth(mName.getText(), mName.getPaint());
            // The name is exactly min(available, desired) wide, and its height spec 0 lets it pick
            // its own height. A 100px name stays 100px, while a 400px name is cut to 264px and
            // ellipsized at the end because it is single line.
            mName.measure(MeasureSpec.makeMeasureSpec((int) Math.min(availableWidth, widthPerferred), MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(measuredWidth, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centers the tag vertically: (40 - 14) / 2 = 13dp from the top. The name starts 8dp
            // right of the tag, at 16 + 28 + 8 = 52dp.
            UiUtils.layoutAt(mTypeTag, mPaddingHorizonal, (getMeasuredHeight() - mTypeTag.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(mName, mTypeTag.getRight() + UiUtils.dpToPxRounded(8), (getMeasuredHeight() - mName.getMeasuredHeight()) / 2);
            // The check mark is pinned 8dp from the right edge and centered at (40 - 20) / 2 =
            // 10dp from the top.
            UiUtils.layoutAt(mCheckFlag, getMeasuredWidth() - mCheckFlag.getMeasuredWidth() - UiUtils.dpToPxRounded(8), (getMeasuredHeight() - mCheckFlag.getMeasuredHeight()) / 2);
        }


        @Override
        protected void onModelChanged(UserBadge mModel) {
            // Keeps the model so setChecked and isChecked can reach it. The check shows only when
            // the model is selected. Each bind builds a new 4dp rounded background filled with the
            // model's color.
            this.mModel = mModel;
            mCheckFlag.setVisibility(this.mModel.isSelected() ? VISIBLE : GONE);
            this.mName.setText(this.mModel.getCareerText());
            this.mTypeTag.setText(this.mModel.getName());
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(this.mModel.getColorValue());
            drawable.setCornerRadius(UiUtils.dpToPxRounded(4));
            this.mTypeTag.setBackground(drawable);
        }

        @Override
        public void setChecked(boolean checked) {
            // The check state is written into the model and then rebound, so it survives recycling
            // and the flag's visibility matches it.
            mModel.setSelected(checked);
            onModelChanged(mModel);
        }

        @Override
        public boolean isChecked() {
            return mModel.isSelected();
        }

        @Override
        public void toggle() {
            // Flips the model's selection through setChecked, which also refreshes the check mark.
            setChecked(!isChecked());
        }
    }
}
