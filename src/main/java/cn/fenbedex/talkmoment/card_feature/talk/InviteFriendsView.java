/*
 * Shows a full-screen prompt to sync phone contacts and runs the sync when its button is pressed.
 * The click requests permission 2 from PermissionManager. Once it is granted, a loading overlay
 * covers the feature container while ContactUploader uploads the contacts, and the returned JSON
 * array is turned into TalkSummary entries for a WaContactsView. Children are placed by hand:
 * onMeasure gives each a fixed size, and onLayout centres them horizontally. Icon, title and
 * description stack downward from the title bar, and the button is pinned near the bottom.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.ContactUploader;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.ActionCallbacks;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class InviteFriendsView extends FrameLayout {

    private TitleBar2 titleBar;
    /**
     * Pixel sizes, converted once from dp when the view is built. onMeasure forces each child to
     * these sizes and onLayout uses the same values to centre them, so changing one value keeps
     * both in step.
     */
    private int iconSize = UiUtils.dpToPx(82);
    private int titleWidth = UiUtils.dpToPx(200);
    private int titleHeight = UiUtils.dpToPx(62);
    private int descWidth = UiUtils.dpToPx(270);
    private int descHeight = UiUtils.dpToPx(60);
    private int buttonWidth = UiUtils.dpToPx(296);
    private int buttonHeight = UiUtils.dpToPx(42);
    private int spacing = UiUtils.dpToPx(75);

    private View iconView;
    private TextView titleView;
    private TextView descView;
    private TextView startButton;

    public InviteFriendsView(@NonNull final Context context) {
        super(context);
        titleBar = new TitleBar2(context);
        titleBar.setTitle("同步通讯录好友");
        addView(titleBar);

        iconView = new View(context);
        iconView.setBackgroundResource(R.drawable.start_invite_contact_icon);
        addView(iconView);

        titleView = new TextView(context);
        titleView.setText("多找几个好友 \n加入你的圈子");
        titleView.setTextColor(0xff424242);
        titleView.setTextSize(22);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);

        descView = new TextView(context);
        descView.setTextColor(0xffA6A6A6);
        descView.setTextSize(15);
        descView.setText("持续同步通讯录，查看有哪些联系人在使用聊点，告诉我们你希望加谁为好友。");
        descView.setGravity(Gravity.CENTER);
        descView.setPadding(0, 0, 0, 0);
        addView(descView);

        startButton = new TextView(context);
        startButton.setText("开始");
        startButton.setTextSize(16);
        startButton.setTextColor(0xffffffff);
        startButton.setGravity(Gravity.CENTER);
        // Pill-shaped background: a 24dp corner radius with a horizontal blue gradient.
        startButton.setBackground(createRoundGradient(24, 0xFF18A5FF, 0xFF117BFD));
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only onGranted is overridden here, so this view adds no handling for a refused
                // permission.
                PermissionManager.getInstance().requestPermission(2, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The overlay stays up for the whole upload. The result callback removes
                        // it before reading the result, so it also goes on a null result.
                        showLoading();
                        ContactUploader.getInstance().uploadContacts(new ResultCallback<JSONArray>() {
                            @Override
                            public void onResult(JSONArray result) {
                                // Matching is done: the loading view goes, the contacts page shows.
                                TalkUiManager.getInstance().getFeatureContainer().hideOverlay();
                                try {
                                    // A null result skips the loop, so the contacts page still
                                    // opens with an empty list and a count of 0.
                                    ArrayList<TalkSummary> summaries = new ArrayList<>();
                                    int count = 0;

                                    if (result != null) {
                                        for (int i = 0; i < result.length(); ++i ) {
                                            TalkSummary summary = new TalkSummary();
                                            try {
                                                JSONObject obj = result.getJSONObject(i);
                                                // Each entry must carry all six fields with these
                                                // types. The values go into the TalkSummary fields
                                                // exactly as assigned here; for example, status goes
                                                // into position.
                                                summary.mode = obj.getInt("uid");
                                                summary.count = obj.getInt("contact_uid");
                                                summary.title = obj.getString("phone");
                                                summary.subtitle = obj.getString("name");
                                                summary.content = obj.getString("avatar");
                                                summary.position = obj.getInt("status");
                                            } catch (JSONException e) {
                                                // An entry with a missing or mistyped field is
                                                // skipped; the other entries are still listed.
                                                e.printStackTrace();
                                                continue;
                                            }

                                            // Counts the entries with status 1 and passes that
                                            // count to WaContactsView along with the full list.
                                            // For example, statuses 1, 0, 1 give a count of 2 and
                                            // three summaries.
                                            if (summary.position == 1) {
                                                count++;
                                            }

                                            summaries.add(summary);
                                        }
                                    }

                                    WaContactsView feedView = new WaContactsView(context, summaries, count);
                                    TalkUiManager.getInstance().showViewWithListener(feedView, new ActionCallbacks.ActionCallback());
                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        });
        addView(startButton);

        setBackgroundColor(0xffffffff);
    }

    /**
     * Covers the feature container with a LoadingView. The upload callback removes it through
     * hideOverlay on the same container.
     */
    public void showLoading() {
        TalkUiManager.getInstance().getFeatureContainer().showOverlay(new LoadingView(getContext(), "正在匹配中，请耐心等待"), false);
    }

    /**
     * Builds a filled, anti-aliased rounded rectangle whose colour runs left to right from
     * startColor to endColor. radius is given in dp and converted to pixels first.
     */
    private Drawable createRoundGradient(int radius, int startColor, int endColor) {
        radius = UiUtils.dpToPx(radius);

        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // all corners get the same radius.
        float[] radiusArray = new float[8];
        radiusArray[0] = radius;
        radiusArray[1] = radius;
        radiusArray[2] = radius;
        radiusArray[3] = radius;
        radiusArray[4] = radius;
        radiusArray[5] = radius;
        radiusArray[6] = radius;
        radiusArray[7] = radius;

        RoundRectShape rr = new RoundRectShape(radiusArray, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        // The gradient spans 0 to buttonWidth in drawable coordinates, matching the button's
        // forced width. CLAMP extends the end colours beyond that range.
        Shader mShader = new LinearGradient(0, 0, buttonWidth, 0,
                new int[] { startColor, endColor }, null, Shader.TileMode.CLAMP);
        drawable.getPaint().setShader(mShader);
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as they are, whatever the mode, so the view fills all the space it
        // is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, width, 0);
        UiUtils.measureExact(iconView, iconSize, iconSize);
        UiUtils.measureExact(titleView, titleWidth, titleHeight);
        UiUtils.measureExact(descView, descWidth, descHeight);
        UiUtils.measureExact(startButton, buttonWidth, buttonHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);

        // Vertical stack, for a title bar of height H: the icon sits at H + 42dp, the title at H +
        // 142dp (42 + 82 + 18) and the description at H + 212dp (142 + 62 + 8).
        int posX = (getMeasuredWidth() - iconSize) / 2;
        int posY = titleBar.getMeasuredHeight() + UiUtils.dpToPx(42) + 0;
        UiUtils.layoutAt(iconView, posX, posY);

        posX = (getMeasuredWidth() - titleWidth) / 2;
        posY += iconSize + UiUtils.dpToPx(18);
        UiUtils.layoutAt(titleView, posX, posY);

        posX = (getMeasuredWidth() - descWidth) / 2;
        posY += titleHeight + UiUtils.dpToPx(8);
        UiUtils.layoutAt(descView, posX, posY);

        posX = (getMeasuredWidth() - buttonWidth) / 2;
        // The button is anchored from the bottom, its own height plus 100dp above the lower edge,
        // independent of the stack above it.
        posY = getMeasuredHeight() - buttonHeight - UiUtils.dpToPx(100);
        UiUtils.layoutAt(startButton, posX, posY);
    }

    /**
     * A vertical column with a spinner and a message. The spinner's LayoutParams centre it
     * horizontally, and the message sits one default padding below it.
     */
    class LoadingView extends LinearLayout {

        private ProgressBar progressBar;
        private TextView messageView;

        public LoadingView(@NonNull Context context, String message) {
            super(context);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            progressBar = new ProgressBar(context);
            addView(progressBar, params);

            messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(18);
            messageView.setTextColor(0xff009688);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(0, UiUtils.getDefaultPadding(), 0, 0);
            addView(messageView);

            setOrientation(LinearLayout.VERTICAL);
        }
    }
}
