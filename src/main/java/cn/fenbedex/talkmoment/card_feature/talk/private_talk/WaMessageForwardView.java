/*
 * A full-screen picker for forwarding one chat message to a private conversation. The constructor
 * builds a header (white strip, title, cancel), a search bar and a list of contact rows from the
 * sorted private rooms. Typing filters that list by name, and tapping a row opens a confirm dialog
 * with the target name and a summary picked by message type. Confirming calls forwardMessage,
 * which sends the message through a PrivateTalkView method chosen by type, then dismisses the
 * picker and shows a toast. Layout is done by hand in onMeasure and onLayout, stacking views by
 * status bar and action bar heights.
 */
package cn.fenbedex.talkmoment.card_feature.talk.private_talk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.ugc.SearchBar;
import cn.fenbedex.talkmoment.widget.AvatarStack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConfirmDialog;
import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import unnamed.DividerDecoration;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaMessageForwardView extends FrameLayout {


    /**
     * The full sorted room list loaded at construction. The search callback filters from it and
     * shows it again on an empty query, so the adapter's filtered contents never replace it.
     */
    private List<WaTalkModel> talkModels;
    /**
     * The message being forwarded; both the dialog summary and forwardMessage read its type and
     * data.
     */
    private ChatListModel chatList;
    /**
     * White block as tall as status bar plus action bar minus 1dp, so the 1dp left above the
     * search bar shows the grey background as a line.
     */
    private View divider;

    private TextView titleView;
    private TextView cancelButton;
    private SearchBar searchBox;
    private WaRecycleView<WaTalkModel> contactList;

    public WaMessageForwardView(@NonNull Context context, final ChatListModel chatList) {
        super(context);

        setBackgroundColor(0xfff1f3f5);

        this.chatList = chatList;


        divider = new View(getContext());
        divider.setBackgroundColor(0xffffffff);
        addView(divider);

        titleView = new TextView(getContext());
        titleView.setTextColor(0xff424242);
        titleView.setTextSize(16);
        titleView.setText("发送到");
        addView(titleView);

        cancelButton = new TextView(getContext());
        cancelButton.setTextSize(15);
        cancelButton.setTextColor(0xff424242);
        cancelButton.setText("取消");
        cancelButton.setPadding(UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(12), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(15));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when ClickGuard.isFastClick() reports true, so that tap does not
                // call dismissCurrent.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                TalkUiManager.getInstance().dismissCurrent();
            }
        });
        addView(cancelButton);

        searchBox = new SearchBar(getContext(), new ResultCallback<String>() {
            @Override
            public void onResult(String data) {
                // The callback reads contactList and talkModels, which are assigned further down
                // in the constructor, so it relies on only being invoked after construction. An
                // empty query shows the full list again; otherwise matching is a case-sensitive
                // substring test, e.g. "ab" matches "Tab" but not "AB".
                if (StringUtils.isEmpty(data)) {
                    //显示所有会话
                    contactList.getAdapter().replaceWith(talkModels);
                    return;
                }
                List<WaTalkModel> filteredModels = new ArrayList<>();
                for (WaTalkModel model : talkModels) {
                    if (model.mName.contains(data)) {
                        filteredModels.add(model);
                    }
                }
                contactList.getAdapter().replaceWith(filteredModels);
            }
        });
        searchBox.setHint("搜一搜");
        addView(searchBox);

        // Every view type gets a ContactItem, so the list has a single row style.
        contactList = new WaRecycleView<WaTalkModel>(getContext()) {
            @Override
            protected WaBaseRecycleItem<WaTalkModel> getItemView(ViewGroup parent, int viewType) {
                return new ContactItem(getContext());
            }
        };

        contactList.addItemDecoration(new DividerDecoration(getContext()));

        addView(contactList);

        //获取contact model
        talkModels = TalkManager.getInstance().getPrivateTalks().getSortedRooms();
        // The adapter starts with every sorted room; later searches swap its contents through
        // replaceWith.
        contactList.getAdapter().addAll(talkModels);
        contactList.setOnItemClickListener(new WaRecycleView.OnItemClickListener<WaTalkModel>() {
            @Override
            public void onItemClick(final WaTalkModel datum, View itemView) {
                //弹窗
                ConfirmDialog view = new ConfirmDialog(getContext());
                // A new dialog is built on each tap. ErrorCallback serves as the click listener
                // type here and its error argument is not read; cancel only calls hideFeature.
                view.setOkText("发送");
                view.setCancelText("取消");
                view.setCancelVisible(true);
                view.setCancelClickListener(new ErrorCallback() {
                    @Override
                    public void onError(Exception error) {
                        TalkUiManager.getInstance().hideFeature();
                    }
                });
                view.setOkClickListener(new ErrorCallback() {
                    @Override
                    public void onError(Exception error) {
                        // Order matters: the message is sent before dismissCurrent removes this
                        // picker, and the toast uses this view's context, read after the
                        // dismissal.
                        TalkUiManager.getInstance().hideFeature();
                        //调用发送函数实现转发
                        forwardMessage(datum, chatList);
                        //消失窗口
                        TalkUiManager.getInstance().dismissCurrent();
                        //显示转发成功的弹窗
                        ClickGuard.showToast(getContext(), new SendSuccessView(getContext()),
                                0, Gravity.CENTER, 0, UiUtils.dpToPxRounded(21));
                    }
                });
                // Summary shown in the dialog. For "text", data is parsed as JSON and its text
                // field used; if parsing fails the raw data string stays as the summary. Image and
                // audio get fixed placeholders, and any other type, such as "request" or
                // "image_text", shows an empty summary even though forwardMessage sends it.
                String summary = "";
                if ("text".equals(chatList.getType())) {
                    summary = chatList.getData();
                    if (StringUtils.isNotEmpty(summary)) {
                        try {
                            JSONObject object = new JSONObject(summary);
                            ChatCardModel model = new ChatCardModel(object);
                            summary = model.text;
                        } catch (JSONException e) {

                        }
                    }
                } else if ("image".equals(chatList.getType())) {
                    summary = "[图片]";
                } else if ("audio".equals(chatList.getType())) {
                    summary = "[语音]";
                }
                // ForwardContentView prefixes the target name with dialogPrefix.
                view.setContentView(new ForwardContentView(getContext(), datum.mName, summary));
                view.setContenViewPaddingTop(UiUtils.dpToPxRounded(30));
                TalkUiManager.getInstance().showPopup(view, null);
            }
        });
    }

    public void setTitle (String title) {
        titleView.setText(title);
    }

    /**
     * Read when a ForwardContentView is built at tap time, so setDialogPrefix affects every dialog
     * opened after the call.
     */
    private String dialogPrefix = "发送给 ";
    public void setDialogPrefix (String prefix) {
        dialogPrefix = prefix;
    }

    /**
     * 发送转发消息的核心函数
     * @param datum     转发目标的数据：联系人
     * @param chatList  待转发的聊天数据
     */
    public static void forwardMessage(final WaTalkModel datum, final ChatListModel chatList) {
        // "text" and "request" are both sent as plain text: the JSON text field when data parses,
        // otherwise the raw data. An empty data string skips parsing and is passed on as it is.
        if ("text".equals(chatList.getType()) || "request".equals(chatList.getType())) {
            String textSummary = chatList.getData();
            if (StringUtils.isNotEmpty(textSummary)) {
                try {
                JSONObject object = new JSONObject(textSummary);
                    ChatCardModel model = new ChatCardModel(object);
                    textSummary = model.text;
                } catch (JSONException e) {

                }
            }
            PrivateTalkView.sendText(textSummary, datum);
            Log.i("jerry", "text forward");
        } else if ("audio".equals(chatList.getType())) {
            ChatCardModel cardModel;
            //需要重新发送一次语音
            if (chatList.getDataModel() == null) {
                JSONObject object = null;
                try {
                    object = new JSONObject(chatList.getData());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                cardModel = new ChatCardModel(object);
                chatList.setDataModel(cardModel);
            } else {
                // The cached data model is cast to ChatCardModel; this branch assumes an audio
                // item's model was stored as one.
                cardModel = (ChatCardModel) chatList.getDataModel();
            }
            PrivateTalkView.sendAudioMessage(cardModel, datum);
            Log.i("jerry", "audio forward");
        } else if ("image".equals(chatList.getType())) {
            // Only the first image source is forwarded.
            ChatImageListModel imageListModel = new ChatImageListModel(chatList.getData());
            PrivateTalkView.sendImageMessage(imageListModel.getSrc(0), datum);
            Log.i("jerry", "image forward");
        } else if ("request_upload_image".equals(chatList.getType())) {
            ChatImageListModel imageListModel = new ChatImageListModel(chatList.getData());
            // Same as the image case, but nothing is sent when the first source is empty.
            String localSrc = imageListModel.getSrc(0);
            if (StringUtils.isEmpty(localSrc)) {
                return;
            }
            PrivateTalkView.sendImageMessage(localSrc, datum);
        } else if ("image_text".equals(chatList.getType())) {
            // Prefers a cached JSONObject model and otherwise parses data; if parsing fails,
            // object stays null and nothing is sent. optString yields an empty string for any
            // missing key, so absent fields go out as "". Types not matched by any branch are
            // ignored.
            JSONObject object = null;
            if (chatList.getDataModel() != null && chatList.getDataModel() instanceof JSONObject) {
                object = (JSONObject) chatList.getDataModel();
            } else {
                try{
                    object = new JSONObject(chatList.getData());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (object != null) {
                //调用发图文消息的接口
                PrivateTalkView.sendImageText(object.optString("title"), object.optString("sub_title"),
                        object.optString("url"), object.optString("jump_key"), object.optString("jump_type"),
                        datum);
                Log.i("jerry", object.toString());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming sizes are used as the final size whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(divider, width,
                UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight() - UiUtils.dpToPxRounded(1));

        // A spec of 0 is UNSPECIFIED in both directions, so title and cancel take their natural
        // size.
        titleView.measure(0, 0);
        cancelButton.measure(0, 0);
        searchBox.measure(widthMeasureSpec, 0);
        // The list fills what is left under the header and search bar, e.g. height 2000, status
        // 60, action 140, search 120 gives 1680.
        UiUtils.measureExact(contactList, width, height - UiUtils.getStatusBarHeight() - UiUtils.getActionBarHeight() - searchBox.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(divider, 0, 0);
        // Vertically centres the title within the action bar band below the status bar.
        UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight() + (UiUtils.getActionBarHeight() - titleView.getMeasuredHeight()) / 2);
        // Right-aligned 5dp from the edge with its top at the status bar; the button's own padding
        // sets its height and tap area.
        UiUtils.layoutAt(cancelButton, getMeasuredWidth() - cancelButton.getMeasuredWidth() - UiUtils.dpToPxRounded(5),
                UiUtils.getStatusBarHeight());
        UiUtils.layoutAt(searchBox, 0, UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight());
        // Uses searchBox.getBottom(), which is only current because the search bar was laid out on
        // the line before.
        UiUtils.layoutAt(contactList, 0, searchBox.getBottom());
    }

    class ContactItem extends WaBaseRecycleItem<WaTalkModel> {
        private AvatarStack mAvatar;
        private TextView mName;
        private TextView mMemberCount;

        /**
         * Row height is fixed at 54dp regardless of the height spec.
         */
        private int mHeight = UiUtils.dpToPxRounded(54);

        public ContactItem(@NonNull Context context) {
            super(context);

            setBackgroundColor(0xffffffff);

            mAvatar = new AvatarStack(getContext(), UiUtils.dpToPxRounded(34));
            addView(mAvatar);

            mName = new TextView(getContext());
            mName.setTextSize(16);
            mName.setTextColor(0xff424242);
            mName.setSingleLine();
            mName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mName);

            mMemberCount = new TextView(getContext());
            mMemberCount.setTextColor(0xff808080);
            mMemberCount.setTextSize(16);
            addView(mMemberCount);
            mMemberCount.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureSquare(mAvatar, UiUtils.dpToPxRounded(34));
            mMemberCount.measure(0, 0);
            // Room left for the name after 16dp margins on both sides, the avatar and a 15dp gap,
            // e.g. at 3px per dp a 1080 row gives 1080 - 96 - 102 - 45 = 837. The member count's
            // width is taken off only while it is visible.
            int nameLayoutWidth = width - UiUtils.dpToPxRounded(16) * 2 - mAvatar.getMeasuredWidth() - UiUtils.dpToPxRounded(15);
            if (mMemberCount.getVisibility() == VISIBLE) {
                nameLayoutWidth -= mMemberCount.getMeasuredWidth();
            }
            int textLength = (int) Layout.getDesiredWidth(mName.getText().toString(), mName.getPaint());


            // The name gets the smaller of its text width and the room left, so short names stay
            // narrow and mMemberCount sits right after them, while long names are cut with an
            // ellipsis.
            mName.measure(MeasureSpec.makeMeasureSpec(Math.min(textLength, nameLayoutWidth), MeasureSpec.EXACTLY), 0);

            setMeasuredDimension(width, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(mAvatar, UiUtils.dpToPxRounded(16), (getMeasuredHeight() - mAvatar.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(mName, mAvatar.getRight() + UiUtils.dpToPxRounded(15), (getMeasuredHeight() - mName.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(mMemberCount, mName.getRight(), (getMeasuredHeight() - mMemberCount.getMeasuredHeight()) / 2);

        }

        @Override
        protected void onModelChanged(WaTalkModel data) {
            // mAvatar holds either a single http URL or a JSON array of avatar strings; each
            // becomes a small-image URL. A value that is neither logs the parse error and passes
            // an empty list to setUrls.
            if (data.mAvatar.startsWith("http")) {
                //小头像
                String url = ChatbotUrls.smallImageUrl(data.mAvatar);
                List<String> temp = new ArrayList<>();
                temp.add(url);
                mAvatar.loadImages(temp, R.drawable.default_avatar_40);
            } else {
                List<String> avatars = new ArrayList<>();
                try {
                    JSONArray avatarArray = new JSONArray(data.mAvatar);
                    for (int i = 0; i < avatarArray.length(); i++) {
                        avatars.add(ChatbotUrls.smallImageUrl(avatarArray.optString(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAvatar.setUrls(avatars);
            }
            mName.setText(data.mName);

        }
    }

    /**
     * 转发确认弹窗
     */
    class ForwardContentView extends FrameLayout {

        /**
         * Field initializers run after super(context), so getContext() here already returns the
         * context passed in.
         */
        private TextView nameView = new TextView(getContext());
        private TextView summaryView;

        public ForwardContentView(@NonNull Context context, String title, String summary) {
            super(context);


            //title
            nameView.setTextSize(17);
            nameView.setTextColor(0xff424242);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setText(dialogPrefix + title);
            nameView.setPadding(0, UiUtils.dpToPxRounded(28), 0, 0);
            nameView.setGravity(Gravity.CENTER);
            addView(nameView);

            //摘要
            summaryView = new TextView(getContext());
            summaryView.setTextSize(12);
            summaryView.setTextColor(0xff808080);
            summaryView.setSingleLine();
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            summaryView.setText(summary);

            addView(summaryView);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Both lines are exactly the width minus 15dp margins on each side, matching the 15dp
            // left offset in onLayout.
            nameView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(15) - UiUtils.dpToPxRounded(15), MeasureSpec.EXACTLY), 0);
            summaryView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(15) - UiUtils.dpToPxRounded(15), MeasureSpec.EXACTLY), 0);

            // Height is the two text heights plus the 7dp gap used in onLayout; the name's 28dp
            // top padding is already part of its measured height.
            setMeasuredDimension(width, nameView.getMeasuredHeight() + summaryView.getMeasuredHeight() + UiUtils.dpToPxRounded(7));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            UiUtils.layoutAt(nameView, UiUtils.dpToPxRounded(15), 0);
            UiUtils.layoutAt(summaryView, UiUtils.dpToPxRounded(15), nameView.getBottom() + UiUtils.dpToPxRounded(7));
        }
    }

    /**
     * 发送成功弹窗
     */
    static class SendSuccessView extends View {

        /**
         * A fixed 100dp square with a translucent black, 8dp-rounded background, drawn by hand in
         * onDraw.
         */
        TextPaint textPaint = new TextPaint();
        Drawable checkIcon;

        public SendSuccessView(Context context) {
            super(context);
            textPaint.setTextSize(UiUtils.dpToPxRounded(15));
            textPaint.setColor(0xffffffff);
            textPaint.setAntiAlias(true);
            checkIcon = getResources().getDrawable(R.drawable.icon_send_success);

            GradientDrawable background = new GradientDrawable();
            background.setColor(0x99000000);
            background.setCornerRadius(UiUtils.dpToPxRounded(8));
            setBackground(background);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(UiUtils.dpToPxRounded(100), UiUtils.dpToPxRounded(100));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The label is centred horizontally with its baseline 15dp above the bottom edge.
            float textWidth = Layout.getDesiredWidth("已发送", textPaint);
            canvas.drawText("已发送", (getMeasuredWidth() - textWidth) / 2,
                    getMeasuredHeight() - UiUtils.dpToPxRounded(15), textPaint);

            // The check icon keeps its intrinsic size, centred horizontally with its top 16dp from
            // the view's top.
            int left = (getMeasuredWidth() - checkIcon.getIntrinsicWidth()) / 2;
            checkIcon.setBounds(left, UiUtils.dpToPxRounded(16),
                    left + checkIcon.getIntrinsicWidth(), UiUtils.dpToPxRounded(16) + checkIcon.getIntrinsicHeight());
            checkIcon.draw(canvas);
        }
    }
}
