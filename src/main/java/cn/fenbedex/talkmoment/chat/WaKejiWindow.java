/*
 * Shows a bottom sheet over a translucent mask inside TalkUiManager's container, offering cards to
 * pick for a conversation. The constructor picks a sample message from the caller's adapter; the
 * panel then shows it in a preview header and posts its text to an image-finding endpoint to fill
 * the list, or, with no sample, requests a topic and shows it as a single card. show and dismiss
 * share the animating flag, so a call made while an animation runs is dropped. Tapping a list card
 * hands it to the callback given to show and dismisses the window.
 */
package cn.fenbedex.talkmoment.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.WaChatStateModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.list.WaImageTextCard;
import cn.fenbedex.talkmoment.chat.list.WaLabChatListView;
import cn.fenbedex.talkmoment.chat.list.WaTextCard;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaKejiWindow extends FrameLayout {

    // 整个界面
    private View maskView;
    private ChatPanel panel;

    // 状态变量
    private boolean animating = false;

    /**
     * Set by show; while it is null, a card tap only dismisses.
     */
    private ResultCallback<ChatListModel> selectCallback;

    // 准备展示的话题
    private ChatListModel selectedItem;

    /**
     * The adapter is only scanned here for a sample and is not kept.
     */
    public WaKejiWindow(@NonNull Context context, WaRecycleAdapter<ChatListModel, ?> selected) {
        super(context);

        // 选择一个合适的话题
        selectedItem = pickLatestItem(selected);

        // 背景蒙层
        maskView = new View(context);
        // Alpha 0x88 gives a black mask about 53% opaque.
        maskView.setBackgroundColor(0x88000000);
        // 点击蒙版关闭弹窗
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Must come after selectedItem is assigned above: ChatPanel's constructor passes it to the
        // list header and uses it to choose between requestTopic and loadMatchingImages.
        panel = new ChatPanel(context);
        // Pinned to the bottom with wrap-content height; ChatPanel measures itself to a fixed 480
        // dp.
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,  Gravity.BOTTOM));
    }

    // 拿一条合适的消息作为话题的样板
    private ChatListModel pickLatestItem(WaRecycleAdapter<ChatListModel, ?> datas) {
        // Scans from the newest end. Items without a state model are skipped without counting;
        // every other rejected item counts, and the third rejection ends the search with null.
        // Example: if the last three items with state are right-aligned or images, null is
        // returned even when an older left-aligned text exists. An empty adapter also gives null.
        int selected = 0;

        for (int i = datas.size() - 1; i >= 0;i--) {
            ChatListModel item = datas.get(i);

            if (item.getStateModel() == null) {
                continue;
            }
            // 排除靠右显示的消息和图片
            if (item.getStateModel().isGravityRight() == false && !"image".equals(item.getType())) {
                return item;
            }
            selected ++;
            // 尝试 3 次选不到就算了
            if (selected == 3) {
                return null;
            }
        }

        return null;
    }

    public void show(ResultCallback<ChatListModel> callback) {
        // A show during a running dismiss is ignored, not queued.
        if (animating) return;

        animating = true;
        // The mask fades in over 300 ms while the panel slides up from 480 dp below with a slight
        // overshoot.
        AlphaAnimation  anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(300);
        maskView.startAnimation(anim);
        panel.startAnimation(createShowAnimation());

        TalkUiManager.getInstance().container.addView(this);
        // The flag clears when the 300 ms mask fade ends; the panel slide runs 500 ms plus a
        // random offset under 100 ms.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    animating = false;
                }
        }, 300);

        selectCallback = callback;
    }

    public void dismiss() {
        dismiss(null);
    }
    /**
     * Ignored while animating, and then the callback is not invoked either. Otherwise the view is
     * removed after 300 ms, callback.onError(null) is invoked, and only then does the flag clear.
     */
    public void dismiss(final ErrorCallback callback) {
        if (animating) return;

        animating = true;

        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        // fillAfter keeps the mask transparent until the view is removed instead of snapping back
        // after the fade.
        anim.setFillAfter(true);

        maskView.startAnimation(anim);
        panel.startAnimation(createHideAnimation());

        // 300 ms also covers the hide slide: 200 ms plus a start offset under 100 ms.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {

            @Override
            public void execute() {
                TalkUiManager.getInstance().container.removeView(WaKejiWindow.this);
                if (callback != null) {
                    callback.onError(null);
                }
                animating = false;
            }
        }, 300);
    }

    /**
     * The start offset is random in [0, 100) ms, so each show begins the slide at a slightly
     * different moment.
     */
    private TranslateAnimation createShowAnimation() {
        TranslateAnimation anim = new TranslateAnimation(0, 0,
                UiUtils.dpToPxRounded(480), 0);
        anim.setInterpolator(new OvershootInterpolator(1f));
        anim.setStartOffset((long) (Math.random() * 100));
        anim.setDuration(500);

        return anim;
    }
    /**
     * Shorter than the show slide, and held at its end position by fillAfter until the window is
     * removed.
     */
    private TranslateAnimation createHideAnimation() {
        TranslateAnimation anim = new TranslateAnimation(0, 0,
                0, UiUtils.dpToPx(480));
        anim.setStartOffset((long) (Math.random() * 100));
        anim.setDuration(200);
        anim.setFillAfter(true);

        return anim;
    }

    /**
     * GETs a topic for the current uid. Only a successful response that parses to a JSON object is
     * used; it is tagged type image_text, wrapped as a payload whose data is the object itself and
     * whose text is its JSON string, and becomes the list's only card. Errors and non-JSON
     * responses leave the list unchanged.
     */
    public void requestTopic() {

        String url = "https://api.chat.example/legobot/user/topic/get?uid=" +
                AppSettings.getUid();

        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String data) {
                if ((e == null) && (data != null)) {
                    if (!ClickGuard.isJson(data)) return;

                    JSONObject json = ClickGuard.parseObject(data);
                    if (json == null) return;
                    try {
                        // If put fails the object is still used, just without the type tag.
                        json.put("type", "image_text");
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }

                    ChatPayload payload = new ChatPayload();
                    payload.data = json;
                    payload.text = json.toString();
                    payload.type = "image_text";

                    WaLabChatModel model = new WaLabChatModel(payload);
                    ChatListModel item = new ChatListModel(model);

                    panel.listAdapter.clear();
                    panel.listAdapter.add(item);

                    // Removes the preview card, so the header no longer shows the old sample and
                    // its hint switches to the no-card text.
                    panel.talkList.clearCardData();
                }
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 启动按钮
    ////////////////////////////////////////////////////////////////////////////////
    class LauncherButton extends FrameLayout {
        private ImageView icon;
        private TextView hintText;

        public LauncherButton(@NonNull Context context) {
            super(context);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(R.drawable.icon_floating_keji);
            // Issues the same topic request as the panel's refresh button, adding a shake and a
            // new hint as feedback.
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shake();
                    requestTopic();
                    showHint("\u8bd5\u8bd5\u8fd9\u4e2a\u65b0\u8bdd\u9898\u5427");
                }
            });
            addView(icon);


            hintText = new TextView(context);
            hintText.setTextColor(0xff424242);
            hintText.setTextSize(16);
            hintText.setPadding(UiUtils.dpToPxRounded(12),
                    UiUtils.dpToPxRounded(12),
                    UiUtils.dpToPxRounded(12),
                    UiUtils.dpToPxRounded(12)
                    );
            hintText.setBackgroundResource(R.drawable.radius_fed846_6);
            // The first hint fades out 4 s after construction, like every later hint.
            showHint("\u5e2e\u4f60\u60f3\u60f3\u8be5\u600e\u4e48\u56de");
            addView(hintText);
        }
        public void shake() {
            // Pixel deltas of 5 in x and 3 in y; CycleInterpolator(3) swings back and forth three
            // times across 500 ms and ends where it began.
            Animation anim = new TranslateAnimation(0, 5, 0, 3);
            anim.setInterpolator(new CycleInterpolator(3.0f));
            anim.setDuration(500);
            icon.startAnimation(anim);
        }

        public void showHint(String hint) {
            hintText.setText(hint);
            // Clearing the previous fade and resetting alpha makes the new text visible at once,
            // even if an earlier hint had faded out.
            hintText.clearAnimation();
            hintText.setAlpha(1.f);
            AlphaAnimation anim = new AlphaAnimation(1f, 0f);
            anim.setDuration(500);
            anim.setFillAfter(true);
            // The fade starts 4 s later, lasts 500 ms and stays faded through fillAfter.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hintText.startAnimation(anim);
                }
            }, 4000);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int selected = MeasureSpec.getSize(widthMeasureSpec);

            UiUtils.measureSquare(icon, UiUtils.dpToPxRounded(32));
            // The hint is bounded by the available width and unbounded in height, since spec 0 is
            // UNSPECIFIED. Height stacks the hint, an 8 dp gap and the 32 dp icon; a 40 dp hint
            // gives 80 dp.
            hintText.measure(MeasureSpec.makeMeasureSpec(selected, MeasureSpec.AT_MOST), 0);

            setMeasuredDimension(selected,
                    icon.getMeasuredHeight() + hintText.getMeasuredHeight() + UiUtils.dpToPxRounded(8));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Hint on top, icon at the bottom; the 8 dp gap from onMeasure lies between them.
            UiUtils.layoutAt(icon, 0, getMeasuredHeight() - icon.getMeasuredHeight());
            UiUtils.layoutAt(hintText, 0, 0);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 卡片列表
    ////////////////////////////////////////////////////////////////////////////////
    class KejiTalkListView extends WaLabChatListView {
        private PreviewHeader mHeader;

        public KejiTalkListView(Context context, ChatListModel item) {
            super(context, null);

            // 用于显示这个选中的卡片并提供一些说明
            mHeader = new PreviewHeader(context, item);
            // The header shows the sample above the list, or only a hint when there is none.
            setHeaderView(mHeader);
        }

        /**
         * Handles card taps: the chosen card goes to show's callback, and the window closes
         * whether or not a callback is set.
         */
        private void handleResponseSelected(ChatListModel item) {
            if (selectCallback != null) {
                selectCallback.onResult(item);
            }
            WaKejiWindow.this.dismiss();
        }

        @Override
        protected WaBaseRecycleItem<ChatListModel> getItemView(ViewGroup parent, int viewType) {
            // Every card built by the base list hides user info and reports taps here, so a tap
            // leads to the callback and dismiss.
            WaChatBasicCard card = (WaChatBasicCard) super.getItemView(parent, viewType);
            card.setUserInfoVisible(false);
            card.setOnItemClickListener(new WaRecycleView.OnItemClickListener<ChatListModel>() {
                @Override
                public void onItemClick(ChatListModel data, View view) {
                    handleResponseSelected(data);
                }
            });

            return card;
        }

        /**
         * 调整卡片的文字颜色和背景颜色
         */
        @Override
        protected  <T> T convertToView(Class<T> clazz, Context context) {
            // Recolors every card created through this list, including the preview card made by
            // convertView. Only text and image-text cards get the 6 dp light gray rounded
            // background; other card types only get the name color.
            WaChatBasicCard basicCard = (WaChatBasicCard) super.convertToView(clazz, context);
            basicCard.setNameTextColor(0xff424242);
            GradientDrawable bg = new GradientDrawable();

            bg.setColor(0xfff4f4f4);
            bg.setCornerRadius(UiUtils.dpToPxRounded(6));

            if (basicCard instanceof WaTextCard) {
                ((WaTextCard) basicCard).setLeftBg(bg);
            } else if (basicCard instanceof WaImageTextCard) {
                ((WaImageTextCard)basicCard).setContentBg(bg);
            }

            return (T)basicCard;
        }

        public WaChatBasicCard convertView(ChatListModel item) {
            // Looks up the view class for the item's type and goes through convertToView, so the
            // preview matches the list styling.
            return  (WaChatBasicCard) convertToView(getItemType(item.getType()).viewClass, getContext());
        }

        /**
         * Drops the preview card; refreshCard also switches the hint text.
         */
        public void clearCardData() {
            mHeader.refreshCard();
        }

        class PreviewHeader extends FrameLayout {
            private WaChatBasicCard card;
            private TextView hintText;

            public PreviewHeader(@NonNull Context context, ChatListModel item) {
                super(context);

                // A null item leaves card null; measure, layout and the hint text all handle that
                // case.
                if (item != null) {
                    card = convertView(item);

                    card.setModel(item);
                    addView(card);
                }

                hintText = new TextView(context);

                hintText.setTextColor(0xff999999);
                hintText.setTextSize(12);
                addView(hintText);

                updateHint();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int selected = MeasureSpec.getSize(widthMeasureSpec);
                // Example with a card: 24 dp base + 100 dp card + 32 dp + 16 dp hint + 12 dp = 184
                // dp; without a card the height is 24 dp + hint + 12 dp.
                int height = UiUtils.dpToPxRounded(24);

                // 卡片区域
                if (card != null) {
                    // The card uses the header's width spec and an unbounded height.
                    card.measure(widthMeasureSpec, 0);
                    height += card.getMeasuredHeight() + UiUtils.dpToPxRounded(32);
                }

                // 提示文字
                hintText.measure(0, 0);
                height += hintText.getMeasuredHeight() + UiUtils.dpToPxRounded(12);

                setMeasuredDimension(selected, height);

            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                if (card != null) {
                    // The card sits 16 dp from the top and the hint is centered by its own width,
                    // 12 dp above the bottom; in the 184 dp example the card spans 16 to 116 dp
                    // and the hint 156 to 172 dp.
                    UiUtils.layoutAt(card, 0, UiUtils.dpToPxRounded(16));
                }
                UiUtils.layoutAt(hintText, (getMeasuredWidth() - hintText.getMeasuredWidth()) / 2,
                        getMeasuredHeight() - hintText.getMeasuredHeight()
                        - UiUtils.dpToPxRounded(12));
            }

            public void refreshCard() {
                if (card != null) {
                    // Removing the card also makes the next measure drop its height.
                    removeView(card);
                    card = null;
                }

                updateHint();
            }

            private void updateHint() {
                if (card == null) {
                    hintText.setText("\u8bd5\u8bd5\u8fd9\u4e2a\u8bdd\u9898\uff0c\u70b9\u51fb\u8fdb\u5165\u53d1\u9001\u9884\u89c8");
                } else {
                    hintText.setText("\u8bd5\u8bd5\u4e0b\u9762\u8fd9\u4e9b\u56de\u590d\uff0c\u70b9\u51fb\u8fdb\u5165\u53d1\u9001\u9884\u89c8");
                }

                // requestLayout is needed because the new text changes the hint's width, which its
                // centering uses, and the header's height.
                hintText.requestLayout();
                hintText.postInvalidate();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 浮动窗口本体
    ////////////////////////////////////////////////////////////////////////////////
    class ChatPanel extends FrameLayout {
        /**
         * Fixed height used by onMeasure whatever the content; the show and hide slides also move
         * 480 dp.
         */
        private final int panelHeight = UiUtils.dpToPxRounded(480);

        // 用于绘图的资源
        private Paint dividerPaint = new Paint();

        private TextView titleView;
        private ImageView closeButton;
        private LauncherButton headerHint;
        public KejiTalkListView talkList;
        /**
         * Raw adapter of talkList, refilled by requestTopic and loadMatchingImages.
         */
        public WaRecycleAdapter listAdapter;
        private TextView refreshButton;

        public ChatPanel(@NonNull Context context) {
            super(context);

            dividerPaint.setColor(0xffe2e3e4);

            GradientDrawable bg = new GradientDrawable();
            // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
            // corners are rounded, by 20 dp.
            bg.setCornerRadii(new float[]{
                    UiUtils.dpToPxRounded(20), UiUtils.dpToPxRounded(20),
                    UiUtils.dpToPxRounded(20), UiUtils.dpToPxRounded(20),
                    0, 0,
                    0, 0
            });
            bg.setColor(0xffffffff);
            setBackground(bg);

            // 标题
            titleView = new TextView(context);
            titleView.setTextSize(16);
            titleView.setTextColor(0xff424242);
            titleView.setText("\u667a\u80fd\u670d\u52a1");
            addView(titleView);

            // 关闭按钮
            closeButton = new ImageView(context);
            closeButton.setImageResource(R.drawable.close_dialog);
            closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            addView(closeButton);

            // 话题列表
            talkList = new KejiTalkListView(context, selectedItem);
            addView(talkList);
            listAdapter = talkList.getAdapter();

            // 换一批话题
            refreshButton = new TextView(context);
            refreshButton.setTextSize(16);
            refreshButton.setTextColor(0xffffffff);
            refreshButton.setText("\u6362\u4e2a\u8bdd\u9898");
            refreshButton.setGravity(Gravity.CENTER);
            refreshButton.setBackgroundResource(R.drawable.radius_theme_21);
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestTopic();
                }
            });
            addView(refreshButton);

            // 左下角提示
            headerHint = new LauncherButton(context);
            addView(headerHint);

            // 如果没有初始的话题，则请求一次
            if (selectedItem == null) {
                // With no sample there is nothing to match, so a topic is fetched instead;
                // otherwise cards are looked up from the sample's text.
                requestTopic();
            } else {
                loadMatchingImages();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int selected = MeasureSpec.getSize(widthMeasureSpec);

            // title
            titleView.measure(0, 0);

            // button
            UiUtils.measureSquare(closeButton, UiUtils.dpToPxRounded(16));

            // popup hint
            headerHint.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(184), MeasureSpec.EXACTLY), 0);

            // talk list
            int listHeight = UiUtils.dpToPxRounded(370);

            // 重新计算 talkList 布局
            talkList.measure(widthMeasureSpec, 0);
            // The list is first measured with unbounded height; only if it exceeds 370 dp is it
            // re-measured exactly to width × 370 dp, so a short list keeps its natural height.
            if (talkList.getMeasuredHeight() > listHeight) {
                UiUtils.measureExact(talkList, selected, listHeight);
            }

            // 刷新按钮布局
            UiUtils.measureExact(refreshButton, UiUtils.dpToPxRounded(98),
                    UiUtils.dpToPxRounded(34));

            // The height spec is ignored; the panel is always 480 dp tall.
            setMeasuredDimension(selected, panelHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.alignHorizontally(titleView, this, UiUtils.dpToPxRounded(46));

            UiUtils.layoutAt(closeButton,
                    getMeasuredWidth() - closeButton.getMeasuredWidth() - UiUtils.dpToPxRounded(22),
                    UiUtils.dpToPxRounded(22));

            // The list starts right under the title and the refresh button right under the list,
            // so a short list pulls the button up.
            UiUtils.layoutAt(talkList, 0, titleView.getBottom());

            UiUtils.layoutAt(refreshButton,
                    (getMeasuredWidth() - refreshButton.getMeasuredWidth()) / 2,
                    talkList.getBottom()
                    );

            // headerHint 展示在面板左下角
            UiUtils.layoutAt(headerHint,
                    UiUtils.dpToPxRounded(16),
                    getMeasuredHeight() - headerHint.getMeasuredHeight() - UiUtils.dpToPxRounded(20));

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // 头部分割线
            int len = UiUtils.dpToPxRounded(56);
            // A 56 × 6 dp bar with 3 dp corners, centered, 24 dp from the top, drawn in
            // dividerPaint's gray.
            int x0 = (getMeasuredWidth() - len) / 2;

            canvas.drawRoundRect(new RectF(
                    x0, UiUtils.dpToPxRounded(24),
                    x0 + len, UiUtils.dpToPxRounded(24) + UiUtils.dpToPxRounded(6)
            ), UiUtils.dpToPxRounded(3), UiUtils.dpToPxRounded(3), dividerPaint);

        }

        /**
         * Sends uid and, when one can be derived, the sample's text to the image-finding endpoint,
         * then replaces the list with the returned cards.
         */
        private void loadMatchingImages() {
            JSONObject param = new JSONObject();
            try {
                param.put("uid", AppSettings.getUid());

                String title = null;
                // text items send their raw data; image_text items send the title field of the
                // object (empty string if absent); audio items send ChatCardModel.text. Other
                // types send only uid.
                if ("text".equals(selectedItem.getType())) {
                    title = selectedItem.getData();
                } else if ("image_text".equals(selectedItem.getType())) {
                    JSONObject json = (JSONObject) selectedItem.getDataModel();

                    if (json == null) {
                        json = new JSONObject(selectedItem.getData());
                    }
                    title = json.optString("title");
                } else if ("audio".equals(selectedItem.getType())) {
                    ChatCardModel model = null;

                    // The parsed audio model is stored back on the item so later reads reuse it.
                    if (selectedItem.getDataModel() == null) {
                        JSONObject json = new JSONObject(selectedItem.getData());

                        model = new ChatCardModel(json);
                        selectedItem.setDataModel(model);
                    } else {
                        model = (ChatCardModel) selectedItem.getDataModel();
                    }

                    title = model.text;
                }

                if (title != null) {
                    param.put("text", title);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://api.chat.example/legobot/images/find";
            ApiClient.postNoRetry(url, param.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String data) {
                    if ((e == null) && (data != null)) {
                        if (!ClickGuard.isJson(data)) return;

                        JSONObject json = ClickGuard.parseObject(data);
                        if (json == null) return;

                        // A response without a list array leaves the current cards as they are.
                        JSONArray jsonList = json.optJSONArray("list");
                        if (jsonList == null) return;

                        List<ChatListModel> cards = new ArrayList<ChatListModel>();
                        for (int i = 0; i < jsonList.length(); i++) {
                            JSONObject item = jsonList.optJSONObject(i);

                            // Each entry's R string is parsed into a payload and wrapped the same
                            // way requestTopic wraps its topic.
                            ChatPayload payload = MessageUtils.parseItem(item.optString("R"));

                            WaLabChatModel model = new WaLabChatModel(payload);
                            ChatListModel card = new ChatListModel(model);
                            WaChatStateModel stateModel = (WaChatStateModel) card.stateModel;

                            if (stateModel == null) {
                                stateModel = new WaChatStateModel();
                            }

                            // Every returned card is forced right-aligned, with a new state model
                            // when the card has none.
                            stateModel.setGravityRight(true);
                            card.stateModel = stateModel;

                            cards.add(card);
                        }

                        // The list is replaced only after all entries are built, so an exception
                        // midway leaves the old cards.
                        listAdapter.clear();
                        listAdapter.addAll(cards);
                    }
                }
            });
        }
    }
}
