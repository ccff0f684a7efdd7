/*
 * Shows a one-line notification row made of an action text, a circular group avatar and a group
 * name. Each bind fills them from the item's JSON: "event" for the text, and the "info" object for
 * avatar, name and group id. Clicks on the avatar or the name open that group by the stored id.
 * Every click is first passed to the superclass handler. The row's height comes from the taller of
 * the avatar and the action text, plus padding above and below.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

public class WaGroupStreamNotificationCard extends WaBasicCombinationCard implements View.OnClickListener {
    private ImageView mAvatarView;
    private TextView mActionView;
    private TextView mGroupName;
    private int mPadding;
    private int mGap;
    private String mGroupId;
    private int mAvatarSize;

    public WaGroupStreamNotificationCard(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        mAvatarSize = UiUtils.dpToPx(20);
        mPadding = UiUtils.dpToPx(16);
        mGap = UiUtils.dpToPx(4);

        mActionView = new TextView(context);
        mActionView.setTextColor(0xFF424242);
        mActionView.setTextSize(14);
        addView(mActionView);

        // The AvatarView is kept in an ImageView field so Glide can load into it.
        mAvatarView = new AvatarView(context);
        // Clicks on the action text reach onClick, but there they get only the superclass
        // handling.
        mActionView.setOnClickListener(this);
        mAvatarView.setOnClickListener(this);
        addView(mAvatarView);

        mGroupName = new TextView(context);
        mGroupName.setTextColor(0xFF003569);
        mGroupName.setOnClickListener(this);
        mGroupName.setTextSize(14);
        addView(mGroupName);
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        try {
            JSONObject json = new JSONObject(model.getData());
            JSONObject info = json.optJSONObject("info");
            String event = json.optString("event");
            mActionView.setText(event);
            // The circle crop uses the 20 dp avatar size in pixels.
            CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);
            // A destroyed context returns before the name and group id are set, so those keep the
            // values from the previous model.
            if (ClickGuard.isContextDestroyed(getContext())) { return; }
            Glide.with(getContext()).load(info.optString("avatar")).apply(new RequestOptions().transform(transformation)).into(mAvatarView);
            mGroupName.setText(info.optString("name"));

            mActionView.requestLayout();
            mGroupName.requestLayout();

            // The stored id is what onClick opens.
            mGroupId = info.optString("group");

        } catch (JSONException e) {
        }
    }

    @Override
    public void release() {
        super.release();

        // The avatar image is cleared after the superclass release.
        ImageLoadHelper.clearImage(mAvatarView);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == mAvatarView || v == mGroupName) {
            FansGroupManager.getInstance().openGroupByIdDefault(getContext(), mGroupId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = 0;

        UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
        mActionView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        // The name may use at most the width left after the padding, the gaps, the action text and
        // the avatar. For example, 1080 at density 3 with 300 px of action text gives 1080 - 96 -
        // 24 - 300 - 60 = 600.
        mGroupName.measure(MeasureSpec.makeMeasureSpec(w - 2 * mPadding - 2 * mGap - mActionView.getMeasuredWidth() - mAvatarSize, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);

        // The group name's height is not counted, so the row height follows the avatar and the
        // action text.
        h += Math.max(mAvatarSize, mActionView.getMeasuredHeight());

        h += 2 * mPadding;

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The action text is centred vertically in the card. The avatar and the name are aligned
        // against the action text, each placed after a 4 dp gap.
        int x = mPadding;
        UiUtils.alignVertically(mActionView, this, x);

        x += mActionView.getMeasuredWidth() + mGap;

        UiUtils.alignVertically(mAvatarView, mActionView, x);

        x += mAvatarSize + mGap;

        UiUtils.alignVertically(mGroupName, mActionView, x);
    }
}
