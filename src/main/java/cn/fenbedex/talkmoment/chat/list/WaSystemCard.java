/*
 * Renders system messages in a chat list as one of two cards, picked by the message's
 * content_type: a rapport card showing two users, their score, interaction counts and a greet
 * button, or a small pill-shaped notice about greetings. setModel reads the message JSON, builds
 * the matching child view and stores it in mContent, which onMeasure and onLayout then size and
 * centre. The rapport card asks the server for the newest copy of its message and, if that
 * differs, writes it into the shared model and calls setModel again. Its greet button posts a
 * greeting, then updates its badges and may open a dialog. The greeting notice walks up to the
 * enclosing list and rewrites the claps array of the message it refers to, so that row redraws.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.CenteredImageSpan;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import unnamed.LabChatManager;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaSystemCard extends WaChatBasicCard implements INoProGuard {

    private static final String CONTENT_TYPE_GREETING =  "privity_score_upgrade";
    private static final String CONTENT_TYPE_FIRST_CLAPS_NOTIFICATION = "privity_first_claps";
    private static final String CONTENT_TYPE_SECOND_CLAPS_NOTIFICATION = "privity_second_claps";
    /**
     * Assigned a new ChatCardModel each time a PrivityCard is built; nothing else here reads it.
     */
    private ChatCardModel mFireworksModel;

    public WaSystemCard(Context context) {
        super(context, "system");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width comes from the parent's spec; the height is the content height plus an 8dp top
        // gap, or 0 when no content has been bound.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        if (mContent != null) {
            // The content gets the card width minus 32dp (16dp each side) as an exact width, with
            // an unspecified height. For example, at density 3 a 1080px row offers the content
            // 984px; PrivityCard ignores this and always takes 328dp.
            mContent.measure(MeasureSpec.makeMeasureSpec( width - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY), 0);
            height += mContent.getMeasuredHeight() + UiUtils.dpToPxRounded(8);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mContent != null) {
            // The content is centred horizontally and placed 8dp from the top, matching the gap
            // added in onMeasure.
            UiUtils.layoutAt(mContent, (getMeasuredWidth() - mContent.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(8));
        }
    }

    @Override
    public void setModel(ChatListModel model) {
        // The model is stored before parsing, so the refresh and clap requests can read the
        // message id even if the parse below fails.
        mModel = model;
        JSONObject json = (JSONObject)model.getDataModel();

        // A cached parsed JSONObject is preferred; otherwise the raw data string is parsed. On a
        // parse error the card keeps whatever content it had.
        if (json == null) {

            try {
                json = new JSONObject(model.getData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ;
            }
        }

        String contentType = json.optString("content_type");
        // Each recognised type replaces all children and mContent. An unknown content_type changes
        // nothing, so the previous content stays on screen.
        if (CONTENT_TYPE_GREETING.equals(contentType)) {
            removeAllViews();
            mContent = new PrivityCard(getContext());
            ((PrivityCard)mContent).bindData(json);
            addView(mContent);
        } else if (CONTENT_TYPE_FIRST_CLAPS_NOTIFICATION.equals(contentType) || CONTENT_TYPE_SECOND_CLAPS_NOTIFICATION.equals(contentType)) {
            removeAllViews();
            final ClapsNotifyView clapsView = new ClapsNotifyView(getContext());
            final JSONObject clapsJson = json;
            mContent = clapsView;
            // The label is set right away so the pill has text before the posted update runs and
            // sets it again.
            clapsView.setLabel(clapsJson.optString("R"));
            addView(mContent);
            // Runs once the card sits in the list, so the referred message can be found.
            post(new Runnable() {
                @Override
                public void run() {
                    clapsView.updateClaps(clapsJson);
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }


    /**
     * Fixed-size dialog body announcing that both users have greeted each other: a 105x78dp
     * background image at the top left, a bold title, and a centred subtitle that names the other
     * user.
     */
    public static class GreetingNotifyView extends FrameLayout {

        private View background;
        private TextView titleView;
        private TextView subtitleView;

        public GreetingNotifyView(@NonNull Context context, String name) {
            super(context);

            background = new View(getContext());
            background.setBackgroundResource(R.drawable.bg_greeting_notify);
            addView(background);

            titleView = new TextView(getContext());
            titleView.setTextSize(22);
            titleView.setTextColor(0xFF424242);
            titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            titleView.setText("打招呼");
            addView(titleView);

            subtitleView = new TextView(getContext());
            subtitleView.setTextColor(0xFF424242);
            subtitleView.setTextSize(15);
            subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
            // The literal \r\n breaks the subtitle onto two lines. The centre gravity set above
            // centres both lines.
            subtitleView.setText("你与「" + name + "」互相打了招呼，各\r\n获得1朵小红花");
            addView(subtitleView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // The view always takes 284x99dp whatever its parent offers. The text children are
            // measured unconstrained, at their natural size.
            int width = UiUtils.dpToPxRounded(284);
            int height = UiUtils.dpToPxRounded(99);

            UiUtils.measureExact(background, UiUtils.dpToPxRounded(105), UiUtils.dpToPxRounded(78));
            titleView.measure(0, 0);
            subtitleView.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(background, 0, 0);
            UiUtils.layoutAt(titleView, (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(15));
            // The subtitle is placed 12dp below the title's bottom edge, so the title must be laid
            // out first.
            UiUtils.layoutAt(subtitleView, (getMeasuredWidth() - subtitleView.getMeasuredWidth()) / 2, titleView.getBottom() + UiUtils.dpToPxRounded(12));
        }

        /**
         * Builds a confirm dialog holding a GreetingNotifyView for the target user's nickname and
         * shows it through TalkUiManager. The OK action opens the fans group of the signed-in
         * user's id from UserManager, not the target's.
         */
        public static void showGreetingDialog(Context context, WaUserInfoModel targetUser) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setContentView(new GreetingNotifyView(context, targetUser.getNickName()));
            dialog.setContenViewPaddingTop(UiUtils.dpToPxRounded(6));
            dialog.setOkText("去查看");
            // The OK handler is given as an ErrorCallback; its onError is what runs when OK is
            // pressed.
            dialog.setOkClickListener(new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    ProfileApi.openFansGroup(context, UserManager.getInstance().getUserId());
                }
            });

            TalkUiManager.getInstance().showPopup(dialog, null);
        }
    }

    /**
     * Rounded translucent dark pill sized to its single label, which has 9dp side and 6dp vertical
     * padding.
     */
    class PillView extends FrameLayout {

        private TextView label;

        public PillView(@NonNull Context context) {
            super(context);

            label = new TextView(getContext());
            label.setTextSize(12);
            label.setTextColor(0xCCFFFFFF);
            label.setPadding( UiUtils.dpToPxRounded(9), UiUtils.dpToPxRounded(6), UiUtils.dpToPxRounded(9), UiUtils.dpToPxRounded(6));

            GradientDrawable gb = new GradientDrawable();
            gb.setCornerRadius(UiUtils.dpToPxRounded(13));
            gb.setColor(0x33000000);
            setBackground(gb);

            label.setGravity(Gravity.CENTER);
            addView(label);
        }

        protected void setLabel(String txt) {
            label.setText(txt);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The label is first measured at its natural one-line width. If that is wider than the
            // space offered, it is measured again at exactly that width so it wraps onto more
            // lines.
            label.measure(0, 0);
            if (width < label.getMeasuredWidth()) {
                label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            }

            // The pill takes the label's size exactly, not the size the parent offers.
            setMeasuredDimension(label.getMeasuredWidth(), label.getMeasuredHeight());
        }
    }

    /**
     * Pill shown for the first or second greeting notice; it also pushes the greeting into the
     * message it refers to.
     */
    class ClapsNotifyView extends PillView {

        public ClapsNotifyView(@NonNull Context context) {
            super(context);
        }

        /**
         * Finds the chat row whose WaLabChatModel message id equals refer_msg_id and appends the
         * missing user's id to that row's claps array. It needs the view to be attached, which is
         * why setModel posts the call.
         */
        public void updateClaps(JSONObject json) {

            String clapsString = json.optString("R");
            setLabel(clapsString);

            int selfMessageId = json.optInt("refer_msg_id");

            View parent = (View)getParent();
            // If the view is not attached yet there is no list to search, and the method stops
            // after setting the label.
            if (parent == null)
                return;

            // walk up to the enclosing list
            while (!WaRecycleView.class.isAssignableFrom(parent.getClass()))
            {
                ViewParent nextParent = parent.getParent();
                // The walk gives up at the view root, at the TalkUiManager container, or at a
                // parent that is not a View, so no list is found outside the chat screen.
                if (nextParent == null || nextParent == TalkUiManager.getInstance().container || !(nextParent instanceof View)) {
                    return ;
                }

                parent = (View) nextParent;
            }

            WaRecycleView rv = (WaRecycleView) parent;

            // Rows whose extra data is not a WaLabChatModel are skipped. Every row with a matching
            // message id is rewritten, not just the first.
            for (ChatListModel cm : (WaRecycleAdapter<ChatListModel, ?>) rv.getAdapter())
            {
                if (cm.getExtraData() == null || !(cm.getExtraData() instanceof WaLabChatModel))
                    continue ;

                WaLabChatModel labModel = (WaLabChatModel) cm.getExtraData();
                if (labModel.mMessageId != selfMessageId) {
                    continue;
                }


                JSONObject json1 = (JSONObject) cm.getDataModel();
                try {
                    if (json1 == null) {
                        json1 = new JSONObject(cm.getData());
                    }

                    // The R field holds the message body as nested JSON text. optString also turns
                    // a nested object back into text, so rows already rewritten here can be parsed
                    // again.
                    JSONObject json2 = new JSONObject(json1.optString("R"));
                    JSONArray claps = json2.optJSONArray("claps");
                    JSONObject firstJson = json2.optJSONObject("first_user");
                    JSONObject secondJson = json2.optJSONObject("second_user");
                    WaUserInfoModel firstUser = JsonHelper.fromJsonObject(WaUserInfoModel.class, firstJson);
                    WaUserInfoModel secondUser = JsonHelper.fromJsonObject(WaUserInfoModel.class, secondJson);

                    if (claps.length() == 2) {  // 双方已打过了招呼
                        return ;
                    }

                    // With one entry, the update goes ahead only if that entry is the current
                    // user. With zero entries it always goes ahead.
                    if (claps.length() == 1) {
                        int clapId = claps.getInt(0);
                        if (clapId != AppSettings.getUid()) {
                            return ;
                        }
                    }

                    // The id added is the user who is not the current one. For example, with claps
                    // [me] and me as first_user, second_user's id is appended, giving [me, other].
                    if (firstUser.getUserId() == AppSettings.getUid()) {
                        claps.put(secondUser.getUserId());
                    } else {
                        claps.put(firstUser.getUserId());
                    }

                    json2.put("claps", claps);
                    // R is stored back as an object rather than text. Both the parsed model and
                    // the data string are updated so later reads of either one match.
                    json1.put("R", json2);

                    cm.setDataModel(json1);
                    cm.setData(json1.toString());

                    // The row is found by its index in the adapter and redrawn, which makes it
                    // bind the new claps.
                    rv.getAdapter().notifyItemChanged(rv.getAdapter().indexOf(cm));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ;
                }
            }
        }
    }

    /**
     * Rapport card: a header with the score between the two users' avatars, an interaction
     * summary, a greet button and a reward line. The current user's avatar is on the right and the
     * other user's on the left.
     */
    class PrivityCard extends FrameLayout {

        private View headView;
        private TextView scoreText;
        private TextView scoreLabel;
        private AvatarView selfAvatar;
        private AvatarView otherAvatar;
        private TextView hintText;
        private TextView greetButton;
        private TextView flowerText;
        private TextView selfBadge;
        private TextView otherBadge;

        /**
         * Set by refreshRunnable while a refresh request is running; refreshRunnable returns at
         * once while it is true.
         */
        private boolean clapPending = false;

        public PrivityCard(@NonNull Context context) {
            super(context);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xFFffffff);
            gd.setStroke(UiUtils.dpToPxRounded(1), 0xFFFF9966);
            gd.setCornerRadius(UiUtils.dpToPxRounded(6));
            setBackground(gd);

            WaSystemCard.this.mFireworksModel = new ChatCardModel();

            headView = new View(getContext());
            headView.setBackgroundResource(R.drawable.greeting_card_head);
            addView(headView);

            scoreLabel = new TextView(getContext());
            scoreLabel.setTextSize(14);
            scoreLabel.setTextColor(0xFFFEE8E4);
            scoreLabel.setText("默契度");
            addView(scoreLabel);

            scoreText = new TextView(getContext());
            scoreText.setTextSize(26);
            scoreText.setTextColor(0xFFffffff);
            addView(scoreText);

            selfAvatar = new AvatarView(getContext());
            addView(selfAvatar);

            otherAvatar = new AvatarView(getContext());
            addView(otherAvatar);

            hintText = new TextView(getContext());
            hintText.setTextSize(14);
            hintText.setTextColor(0xFF424242);
            hintText.setText("茫茫人海中你和TA之间");
            hintText.setGravity(Gravity.CENTER);
            addView(hintText);

            greetButton = new TextView(getContext());
            greetButton.setTextSize(20);
            greetButton.setBackgroundResource(R.drawable.bg_greet_btn);
            greetButton.setGravity(Gravity.CENTER);
            greetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    clapRunnable.run();
                }
            });
            addView(greetButton);

            flowerText = new TextView(getContext());
            flowerText.setTextColor(0xFF808080);
            flowerText.setTextSize(12);
            flowerText.setGravity(Gravity.CENTER_VERTICAL);
            addView(flowerText);

            selfBadge = new TextView(getContext());
            selfBadge.setTextColor(0xFFffffff);
            selfBadge.setTextSize(13);
            selfBadge.setText("Hi");
            selfBadge.setGravity(Gravity.CENTER);
            // A single gradient drawable is used as the background of both "Hi" badges. The badges
            // start hidden, and bindData shows them from the claps array.
            GradientDrawable gd2 = new GradientDrawable();
            gd2.setColors(new int[] {0xFF51EDEA, 0xFF55AEF7});
            gd2.setCornerRadius(UiUtils.dpToPxFloat(10.5f));
            selfBadge.setBackground(gd2);
            selfBadge.setVisibility(GONE);
            addView(selfBadge);

            otherBadge = new TextView(getContext());
            otherBadge.setTextColor(0xFFffffff);
            otherBadge.setTextSize(13);
            otherBadge.setText("Hi");
            otherBadge.setGravity(Gravity.CENTER);
            otherBadge.setBackground(gd2);
            otherBadge.setVisibility(GONE);
            addView(otherBadge);
        }

        /**
         * The argument is true once the current user's greeting is recorded. The button is then
         * disabled and grey with the greeted text; otherwise it is enabled and white. The change
         * is posted so it runs on the UI thread, even when called from a network callback.
         */
        private void updateGreetButton(final boolean available) {
            post(new Runnable() {
                @Override
                public void run() {

                    greetButton.setEnabled(!available);

                    if (available) {
                        greetButton.setText("已打招呼");
                        greetButton.setTextColor(0xFF808080);
                    } else {
                        greetButton.setText("打招呼");
                        greetButton.setTextColor(0xFFffffff);
                    }
                }
            });
        }

        /**
         * With all counts zero, a plain two-line sentence is shown. Otherwise an HTML string is
         * built from only the non-zero counts, each number in its own colour and separated by
         * single spaces. For example, claps 3, comments 0, forwards 2 gives "...之间<br>赞过3次
         * 投稿转帖2次".
         */
        private void updateStats(int clapTimes, int commentTimes, int forwardTimes) {
            if (clapTimes == 0 && commentTimes == 0 && forwardTimes == 0) {
                hintText.setText("茫茫人海中你和TA相互\r\n加为好友");
            } else {
                String msg = "茫茫人海中你和TA之间<br>\r\n";
                boolean insertBlank = false;
                if (clapTimes > 0) {
                    msg = "茫茫人海中你和TA之间<br>\r\n赞过<font color='#FF6627'>" + clapTimes + "</font>次";
                    insertBlank = true;
                }

                if (commentTimes > 0) {
                    if (insertBlank) {
                        msg += " ";
                    }

                    msg += "评论<font color='#18BDFF'>" + commentTimes + "</font>次";
                    insertBlank = true;
                }

                if (forwardTimes > 0) {
                    if (insertBlank) {
                        msg += " ";
                    }

                    msg += "投稿转帖<font color='#117BFD'>" + forwardTimes + "</font>次";
                }

                // Html.fromHtml turns the br tag into the line break and the font tags into
                // coloured spans; the \r\n after the br collapses to whitespace.
                hintText.setText(Html.fromHtml(msg));
            }
        }

        /**
         * Builds the reward line and replaces the flower's name inside it with an image span for
         * that flower. An unknown name falls back to the red flower image.
         */
        private void updateFlower(String flowerCoin) {
            SpannableString ss = new SpannableString("打个招呼就能获得 " + flowerCoin + " 啦");
            int res;
            switch (flowerCoin) {
                case "小红花":
                    res = R.drawable.red_flower;
                    break;
                case "小蓝花":
                    res = R.drawable.blue_flower;
                    break;
                case "小紫花":
                    res = R.drawable.purple_flower;
                    break;
                case "小金花":
                    res = R.drawable.golden_flower;
                    break;
                default:
                    res = R.drawable.red_flower;
                    break;
            }

            CenteredImageSpan centeredImageSpan = new CenteredImageSpan(getContext(), res);
            String msg = ss.toString();
            // The name starts right after the 8-character prefix and its space. For "小蓝花" the span
            // covers characters 9 to 12, so the image replaces the name.
            int start = msg.indexOf(flowerCoin);
            int end = start + flowerCoin.length();

            ss.setSpan(centeredImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            flowerText.setText(ss);
        }
        
        private WaUserInfoModel selfUser;
        private WaUserInfoModel otherUser;

        /**
         * Fills the card from the JSON text in field R: score, users, counts, reward and claps. It
         * then posts a refresh against the server and sets the card's click action. A
         * JSONException stops binding partway and leaves the views as set so far.
         */
        public void bindData(JSONObject json) {
            try {
                String contentString = json.optString("R");
                JSONObject contentJson = new JSONObject(contentString);

                int privityScore = contentJson.optInt("privity_score");
                int userClapTimes = contentJson.optInt("user_session_like");
                int userCommentTimes = contentJson.optInt("user_session_comment");
                int userForwardTimes = contentJson.optInt("user_session_forward");
                int userSessionPostTime = contentJson.optInt("user_session_audit");

                JSONObject firstUserJson = contentJson.optJSONObject("first_user");
                JSONObject secondUserJson = contentJson.optJSONObject("second_user");
                String flowerCoin = contentJson.optString("flower");
                
                JSONArray claps = contentJson.optJSONArray("claps");

                scoreText.setText(privityScore + "");

                WaUserInfoModel firstUser = JsonHelper.fromJsonObject(WaUserInfoModel.class, firstUserJson);
                WaUserInfoModel secondUser = JsonHelper.fromJsonObject(WaUserInfoModel.class, secondUserJson);
                // The current user is whichever of first_user and second_user has the uid from
                // AppSettings. If neither has it, the first user is shown as the other party.
                if (firstUser.getUserId() == AppSettings.getUid()) {
                    selfUser = firstUser;
                    otherUser = secondUser;
                } else {
                    selfUser = secondUser;
                    otherUser = firstUser;
                }

                selfAvatar.loadAvatar(selfUser.getAvatar(), UiUtils.dpToPxRounded(83));
                selfAvatar.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        ProfileApi.openFansGroup(getContext(), selfUser.getUserId());
                    }
                });

                otherAvatar.loadAvatar(otherUser.getAvatar(), UiUtils.dpToPxRounded(83));
                otherAvatar.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        ProfileApi.openFansGroup(getContext(), otherUser.getUserId());
                    }
                });

                // Post counts are added to the forward counts, so both appear under the same
                // forward label.
                updateStats(userClapTimes, userCommentTimes, userForwardTimes + userSessionPostTime);
                updateFlower(flowerCoin);
                // Both badges are hidden first so a rebind shows only the claps in this message.
                selfBadge.setVisibility(GONE);
                otherBadge.setVisibility(GONE);

                boolean available = false;
                // Each id in claps shows one badge: the self badge for the current user's id and
                // the other badge for any other id. Only the current user's own id marks the
                // greeting as done.
                for (int i = 0; i < claps.length(); ++i) {
                    int userId = claps.optInt(i);
                    if (UserManager.getInstance().getUserId() == userId) {
                        selfBadge.setVisibility(VISIBLE);
                        available = true;
                    } else {
                        otherBadge.setVisibility(VISIBLE);
                    }
                }

                updateGreetButton(available);


                // After binding, the server is asked for the latest copy of this message;
                // refreshRunnable rebinds only if it has changed.
                post(refreshRunnable);


                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewParent parent = getParent();
                        // Walks up the ancestors to the enclosing PrivateTalkView. If there is
                        // none, the click does nothing.
                        while (parent != null && !PrivateTalkView.class.isAssignableFrom(parent.getClass())) {
                            parent = parent.getParent();
                        }

                        if (parent != null) {
                            ((PrivateTalkView)parent).showDialog("0");
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Fetches this message by uid and message id. If the returned data differs from the stored
         * data string, it is copied into mModel and setModel runs again on the UI thread. That
         * replaces this card with a new PrivityCard, whose own refresh stops once the server copy
         * matches.
         */
        private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {

                if (clapPending) {
                    return;
                }

                clapPending = true;

                // mModel.getModel() must be a WaLabChatModel, since its message id is read here.
                String url = "https://chatbot.api.example/arena/room/private/message/get?uid=" + UserManager.getInstance().getUserId() + "&msg_id=" + ((WaLabChatModel) mModel.getModel()).mMessageId;
                ApiClient.getUncached(url, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String result) {
                        if (e != null || result == null) {
                            return;
                        }

                        if (!ClickGuard.isSuccess(result))
                            return;

                        result = ClickGuard.getResponseData(result);
                        WaLabChatModel chatModel = LabChatManager.parseFirstMessage(result);
                        if (chatModel == null)
                            return;

                        // The comparison is on the raw data strings, so any textual difference
                        // triggers a rebind.
                        if (mModel.getData().equals(chatModel.mData)) { // 完全一样
                            return ;
                        }

                        mModel.setData(chatModel.mData);
                        mModel.setDataModel(chatModel.mDataModel);

                        post(new Runnable() {
                            @Override
                            public void run() {
                                setModel(mModel);
                            }
                        });

                        // The flag is cleared here, on the path that applied new data. The earlier
                        // returns in this callback leave it set.
                        clapPending = false;
                    }
                });
            }
        };

        /**
         * Posts the current user's greeting for this message. On a success reply with no error
         * message, the button switches to greeted and the self badge appears. If the other badge
         * is already visible, both have now greeted and the greeting dialog opens. Any error
         * message is shown as a red toast.
         */
        private Runnable clapRunnable = new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", UserManager.getInstance().getUserId());
                    // If building the body throws, the request is still sent with whatever fields
                    // were added.
                    json.put("msg_id", ((WaLabChatModel)mModel.getModel()).mMessageId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final String url = "https://chatbot.api.example/arena/user/privity/claps/post";
                ApiClient.postNoRetry(url, json.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String result) {
                        if (e != null || result == null)
                            return ;

                        if (!ClickGuard.isSuccess(result))
                            return;

                        String codeString = ClickGuard.getErrorMessage(ClickGuard.getResponseData(result));

                        if (StringUtils.isEmpty(codeString)) {
                            updateGreetButton(true);
                            selfBadge.setVisibility(VISIBLE);
                            if (otherBadge.getVisibility() == VISIBLE) {
                                GreetingNotifyView.showGreetingDialog(getContext(), otherUser);
                            }
                        } else {
                            TalkUiManager.getInstance().showRedToast(codeString);
                        }
                    }
                });
            }
        };

        /**
         * Circular avatar with a translucent white ring. The padding equals the ring width so the
         * image sits inside the ring.
         */
        public class AvatarView extends ImageView {

            private Paint ringPaint;
            private int ringWidth;

            public AvatarView(Context context) {
                super(context);
                ringWidth = UiUtils.dpToPx(3);
                ringPaint = new Paint();
                ringPaint.setAntiAlias(true);
                ringPaint.setStyle(Paint.Style.STROKE);
                ringPaint.setColor(0x59FFFFFF);

                setPadding(ringWidth, ringWidth, ringWidth, ringWidth);
                ringPaint.setStrokeWidth(ringWidth);
            }

            public void loadAvatar(String url, int radius) {

                // The load is skipped when the context is gone.
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return ;
                }

                Glide.with(getContext())
                        .load(url)
                        .apply(
                                new RequestOptions()
                                        .placeholder(R.drawable.fansgroup_default_avatar)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .transform(new CircleCropTransformation(WaApplication.appContext, radius)))
                        .into(this);
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();

                // Child clipping is turned off on the parent, so drawing that extends past the
                // avatar's bounds is not cut off.
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).setClipChildren(false);
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The ring is centred with a radius of half the height, minus the ring width, plus
                // one pixel. At density 3 an 83dp avatar is 249px with a 9px ring, giving a radius
                // of 124.5 - 9 + 1 = 116.5px.
                canvas.drawCircle(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredHeight() / 2.0f - ringWidth + 1.0f, ringPaint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The card is always 328x310dp. The hint text is measured at the full width so its
            // centre gravity centres each line. The avatars are 83dp squares, the button 192x42dp
            // and each badge 29x18dp.
            int width = UiUtils.dpToPxRounded(328);
            int height = UiUtils.dpToPxRounded(310);

            UiUtils.measureExact(headView, width, UiUtils.dpToPxRounded(155));
            UiUtils.measureSquare(selfAvatar, UiUtils.dpToPxRounded(83));
            UiUtils.measureSquare(otherAvatar, UiUtils.dpToPxRounded(83));
            scoreLabel.measure(0, 0);
            scoreText.measure(0, 0);
            hintText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            UiUtils.measureExact(greetButton, UiUtils.dpToPxRounded(192), UiUtils.dpToPxRounded(42));
            flowerText.measure(0,0);
            UiUtils.measureExact(selfBadge, UiUtils.dpToPxRounded(29), UiUtils.dpToPxRounded(18));
            UiUtils.measureExact(otherBadge, UiUtils.dpToPxRounded(29), UiUtils.dpToPxRounded(18));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(headView, 0, 0);
            UiUtils.layoutAt(scoreLabel, (getMeasuredWidth() - scoreLabel.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(37));
            // Several positions depend on earlier ones, so the order here matters. The score text
            // sits under the label, and the avatars sit 17dp outside the label's left and right
            // edges.
            UiUtils.layoutAt(scoreText, (getMeasuredWidth() - scoreText.getMeasuredWidth()) / 2, scoreLabel.getBottom());
            UiUtils.layoutAt(otherAvatar, scoreLabel.getLeft() - otherAvatar.getMeasuredWidth() - UiUtils.dpToPxRounded(17), UiUtils.dpToPxRounded(28));
            UiUtils.layoutAt(selfAvatar, scoreLabel.getRight() + UiUtils.dpToPxRounded(17), UiUtils.dpToPxRounded(28));
            UiUtils.layoutAt(hintText, 0, headView.getBottom() + UiUtils.dpToPxRounded(12));
            UiUtils.layoutAt(flowerText, (getMeasuredWidth() - flowerText.getMeasuredWidth()) / 2, getMeasuredHeight() - flowerText.getMeasuredHeight() - UiUtils.dpToPxRounded(12));
            // The reward line is anchored 12dp above the bottom and the button 6dp above it, so
            // the reward line must be laid out first.
            UiUtils.layoutAt(greetButton, (getMeasuredWidth() - greetButton.getMeasuredWidth()) / 2, flowerText.getTop() - greetButton.getMeasuredHeight() - UiUtils.dpToPxRounded(6));
            // Each badge overlaps the bottom-right corner of its avatar, so the avatars must be
            // laid out before the badges.
            UiUtils.layoutAt(otherBadge, otherAvatar.getRight() - otherBadge.getMeasuredWidth(), otherAvatar.getBottom() - otherBadge.getMeasuredHeight());
            UiUtils.layoutAt(selfBadge, selfAvatar.getRight() - selfBadge.getMeasuredWidth(), selfAvatar.getBottom() - selfBadge.getMeasuredHeight());
        }
    }
}
