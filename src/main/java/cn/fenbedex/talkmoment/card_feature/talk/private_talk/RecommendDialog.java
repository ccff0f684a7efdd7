/*
 * Shows the interaction history between the current user and another user inside a frame. A
 * request is made for both uids, and six JSON arrays in the reply are parsed into six SessionItem
 * lists. A centered status text is then replaced by a TacitPanel: a question header with help and
 * close icons above a ScrollView that holds ContentView. ContentView builds one SectionView per
 * list, each wrapping an ItemListView of ItemViews. The six lists are outer fields that the inner
 * views read in their constructors, so the lists must be filled before the panel is created; the
 * network callback does so and only then posts panel creation.
 */
package cn.fenbedex.talkmoment.card_feature.talk.private_talk;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendPreviewBuilder;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import unnamed.SessionParser;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class RecommendDialog extends FrameLayout {
    /**
     * Each list is filled once by addSessions from its matching JSON key and is never cleared, so
     * a second getTacitMessage call would append to the entries already here.
     */
    private List<SessionItem> pickerSessions = new ArrayList<>();
    private List<SessionItem> pickeeSessions = new ArrayList<>();
    private List<SessionItem> likerSessions = new ArrayList<>();
    private List<SessionItem> likeeSessions = new ArrayList<>();
    private List<SessionItem> commenterSessions = new ArrayList<>();
    private List<SessionItem> commenteeSessions = new ArrayList<>();
    private int otherUid;
    private TextView tacitTextView;
    private  String baseUrl = "";
    private String tacitQuestion;
    private WaTalkModel model;
    private String userName;
    /**
     * Holds the most recently parsed card; addSessions overwrites it for every array element, so
     * after parsing it refers to the last element handled.
     */
    private RecommendCard recommendCard;
    private  TacitPanel tacitDialog;
    /**
     * Optional hook that may be null. An ItemView click runs it right after scheduling the delayed
     * notification.
     */
    public BaseTask closeCallback;
    /**
     * model and tacitQuestion must be non-null: model.mName is read here and TacitPanel calls
     * tacitQuestion.equals. The request starts immediately, so the placeholder text is the only
     * child until a response arrives.
     */
    public RecommendDialog(@NonNull Context context, int otherUid, final WaTalkModel model,String tacitQuestion) {
        super(context);
        this.otherUid = otherUid;
        this.userName = model.mName;
        this.model = model;
        this.tacitQuestion = tacitQuestion;
        tacitTextView = new TextView(getContext());
        tacitTextView.setTextSize(14);
        tacitTextView.setTextColor(0xffa6a6a6);
        tacitTextView.setText("");
        tacitTextView.setGravity(Gravity.CENTER);
        // The placeholder fills the whole frame and doubles as the place where server error
        // messages are shown.
        addView(tacitTextView,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        getTacitMessage();
    }

    /**
     * The query carries the stored uid, otherUid, the stored token and a limit of 10. The reply is
     * handled in this order: an unparsed reply leaves the placeholder untouched, an error message
     * is shown both in the placeholder and as a toast, and a reply without sessions clears the
     * text. Any other reply removes the placeholder, fills the lists and posts panel creation.
     */
    public void getTacitMessage(){
        ApiClient.get(baseUrl + "?uid=" + AppSettings.getUid() + "&other_uid=" + otherUid + "&token=" + AppSettings.getToken() + "&limit=10", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                // The exception argument is not consulted; a null result from parseObject ends the
                // callback here.
                JSONObject object = ClickGuard.parseObject(response);
                if (object ==null){
                    return;
                }
                String tacitDialogMessage = ClickGuard.getErrorMessage(object);
                if (tacitDialogMessage!=null){
                    tacitTextView.setText(tacitDialogMessage);
                    TalkUiManager.getInstance().showRedToast(tacitDialogMessage);
                    return;
                }
                // hasSessions is given the raw response string rather than the parsed object.
                if (!ClickGuard.hasSessions(response)){
                    tacitTextView.setText("");
                    TalkUiManager.getInstance().showRedToast("");
                    return;
                }
                // The placeholder is removed before the panel is added, so the two are never shown
                // together.
                UiUtils.detachFromParent(tacitTextView);
                // optJSONArray yields null for a missing key or a non-array value. addSessions
                // returns early on null, so that category stays empty and its section is hidden.
                JSONArray jsonArray = object.optJSONArray("picker_sessions");
                addSessions(jsonArray,pickerSessions);
                JSONArray jsonArray1 = object.optJSONArray("pickee_sessions");
                addSessions(jsonArray1,pickeeSessions);
                JSONArray jsonArray2 = object.optJSONArray("liker_sessions");
                addSessions(jsonArray2,likerSessions);
                JSONArray jsonArray3 = object.optJSONArray("likee_sessions");
                addSessions(jsonArray3,likeeSessions);
                JSONArray jsonArray4 = object.optJSONArray("commenter_sessions");
                addSessions(jsonArray4,commenterSessions);
                JSONArray jsonArray5 = object.optJSONArray("commentee_sessions");
                addSessions(jsonArray5,commenteeSessions);
                // Posting defers panel creation to the view's message queue, after all six lists
                // are filled. This matters because ContentView binds every list in its
                // constructor.
                post(new Runnable() {
                    @Override
                    public void run() {
                         tacitDialog = new TacitPanel(getContext());
                        // Both dimensions are MATCH_PARENT, so the panel covers the frame; the
                        // BOTTOM gravity only matters if the frame measures it smaller.
                        addView(tacitDialog,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,Gravity.BOTTOM));
                    }
                });
            }
        });

    }
    /**
     * Copies each card in the array into the given list. Each element is parsed into a
     * RecommendCard, and its preview list supplies the title at index 0 and the image URL at index
     * 1. A null preview skips that element, so a non-null preview must hold at least two entries.
     * For example, a preview of ["Hi", ""] gives title "Hi", subtitle the sender's name, and the
     * sender's avatar as avatarUrl.
     */
    public void addSessions(JSONArray jsonArray,List<SessionItem> string){
        if (jsonArray == null){
            return;
        }
        // An empty array adds nothing; a non-empty one is walked in index order, so items keep the
        // server's order.
        if (jsonArray.length()!=0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                recommendCard = SessionParser.parseSession(jsonArray.optJSONObject(i));
                ArrayList<String>  arrayList = RecommendPreviewBuilder.getInstance().buildPreview(recommendCard);
                if (arrayList == null){
                    continue;
                }
                String title = arrayList.get(0);
                String imageUrl = arrayList.get(1);
                SessionItem item = new SessionItem();
                // An empty title is stored as "" so ItemView never receives an empty non-literal
                // value.
                if (StringUtils.isEmpty(title)){
                    item.title = "";
                }else {
                    item.title =  title;
                }
                item.subtitle =  recommendCard.detail.sender.mName;
                // When the preview has no image, the sender's avatar is used instead, so every
                // item gets some picture URL if the sender has one.
                if (StringUtils.isEmpty(imageUrl)){
                    item.avatarUrl = recommendCard.detail.sender.mAvatar;
                }else {
                    item.avatarUrl = imageUrl;
                }
                item.cardId = recommendCard.cardId;
                string.add(item);
            }
        }
    }
    /**
     * Plain row data shared by addSessions and ItemView; cardId is boxed and goes straight to
     * showGroupNotification.
     */
    class SessionItem{
        public String avatarUrl;
        public String title;
        public String subtitle;
        public Long cardId;
    }

    /**
     * Bottom panel: a centered question line with a help icon beside it, a close icon at the right
     * edge, and a scroll view filling the rest.
     */
    public class TacitPanel extends FrameLayout{
        /**
         * smallPadding is the close icon's inset from the right edge. padding is reused as the
         * square size of both icons and as the icon width reserved when centering the question.
         */
        private  int smallPadding = UiUtils.dpToPxRounded(16);
       private  TextView questionText;
       private ImageView helpIcon;
       private ImageView closeIcon;
       private ScrollView scrollView;
       private ContentView panel;
        private int padding = UiUtils.dpToPxRounded(18);
        public TacitPanel(@NonNull Context context) {
            super(context);
            questionText = new TextView(getContext());
            // The value "0" selects an empty header; any other value is shown after an empty
            // prefix.
            if (tacitQuestion.equals("0")){
                questionText.setText("");
            }else {
                questionText.setText("" + tacitQuestion);
            }
            // The question text and the help icon trigger the same dismiss-then-open sequence.
            questionText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().dismissHalfPanel();
                        onQuestionClicked();
                }
            });
            questionText.setTextColor(0xff424242);
            questionText.setTextSize(16);
            addView(questionText);
            helpIcon = new ImageView(getContext());
            helpIcon.setImageResource(R.drawable.tacit_question_icon);
            helpIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().dismissHalfPanel();
                    onQuestionClicked();
                }
            });
            addView(helpIcon);
            closeIcon = new ImageView(getContext());
            closeIcon.setImageResource(R.drawable.close_dialog);
            closeIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().dismissHalfPanel();
                }
            });
            addView(closeIcon);
            scrollView = new ScrollView(getContext());
            addView(scrollView);
            // ContentView reads the outer session lists at construction, which is why this panel
            // is only built after they are filled.
            panel = new ContentView(getContext());
            scrollView.addView(panel);
        }

        /**
         * hideFeature runs before the guards, so even a rejected fast click or a destroyed context
         * still hides the feature. Only a passing click shows the notification for the fixed id.
         */
        private void onQuestionClicked(){
            TalkUiManager.getInstance().hideFeature();
            if (ClickGuard.isFastClick()) {
                return;
            }
            if (ClickGuard.isContextDestroyed(this.getContext())) {
                return;
            }
            TalkUiManager.getInstance().showGroupNotification(82969985L);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // UNSPECIFIED lets the question take its natural width and height, which onLayout
            // needs for centering.
            questionText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            UiUtils.measureExact(helpIcon,padding,padding);
            UiUtils.measureExact(closeIcon,padding,padding);
            // The scroll view gets whatever height remains below the question and its 24dp gap,
            // matching the offset onLayout uses. At density 3, a 1000px panel with a 50px question
            // leaves 1000 - 50 - 72 = 878px.
            int scrollViewHeight = height - questionText.getMeasuredHeight() - UiUtils.dpToPxRounded(24);
            UiUtils.measureExact(scrollView,width,scrollViewHeight);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers the group made of the question, a 2dp gap and the help icon. At density 3
            // with width 1080, a 300px question and 54px icons: (1080 - 6 - 300 - 54) / 2 = 360.
            int questionLeft = (getMeasuredWidth() - UiUtils.dpToPxRounded(2) - questionText.getMeasuredWidth() - padding) / 2;
            UiUtils.layoutAt(questionText,questionLeft,0);
            // The help icon sits 2dp right of the question, aligned vertically with it; continuing
            // the example, its left edge is at 666.
            UiUtils.alignVertically(helpIcon,questionText,questionText.getRight()+UiUtils.dpToPxRounded(2));
            UiUtils.alignVertically(closeIcon,questionText,getMeasuredWidth()-smallPadding-closeIcon.getMeasuredWidth());
            // Uses the same 24dp gap that onMeasure subtracted, so the scroll view ends at the
            // panel's bottom.
            UiUtils.layoutAt(scrollView,0,questionText.getBottom()+UiUtils.dpToPxRounded(24));
        }
    }


    /**
     * One row card: a 66dp avatar inset 12dp, a two-line title to its right, and a one-line
     * subtitle whose bottom lines up with the avatar's bottom.
     */
    class ItemView extends FrameLayout {
        private int itemSize;

        public ItemView(@NonNull Context context) {
            super(context);
            itemSize = UiUtils.dpToPxRounded(66);
            setBackgroundColor(0xfff4f4f4);
            UiUtils.setRoundedBackground(this, 0xfff4f4f4, UiUtils.dpToPxRounded(8));
            this.avatarView = new ImageView(getContext());
            addView(this.avatarView);
            this.titleView = new TextView(getContext());
            titleView.setTextSize(16);
            titleView.setTextColor(0xff424242);
            titleView.setLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleView);
            this.subtitleView = new TextView(getContext());
            subtitleView.setTextColor(0xff666666);
            subtitleView.setTextSize(13);
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            addView(subtitleView);
        }

        /**
         * Fills the views from the item and installs the click handler. The handler dismisses the
         * half panel first, then stops on a fast click or a destroyed context.
         */
        public void bind(final SessionItem item) {
            ImageLoadHelper.loadImageWithPlaceholder(this.avatarView, item.avatarUrl);
            titleView.setText(item.title);
            subtitleView.setText("" + item.subtitle + "");
            titleView.requestLayout();
            subtitleView.requestLayout();
            avatarView.requestLayout();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().dismissHalfPanel();
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (ClickGuard.isContextDestroyed(ItemView.this.getContext())) {
                        return;
                    }

                    // The notification for this card is delayed by 1000 ms on this view's queue,
                    // while closeCallback runs at once without waiting for it.
                    ItemView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TalkUiManager.getInstance().showGroupNotification(item.cardId);
                        }
                    }, 1000);
                    if (closeCallback!=null){
                        closeCallback.run();
                    }
                }
            });
        }

        private int getPadding() {
            return UiUtils.dpToPxRounded(12);
        }

        private ImageView avatarView;
        private TextView titleView;
        private TextView subtitleView;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Row height is fixed at 90dp whatever the incoming spec says, so parents can pass any
            // height.
            int height = UiUtils.dpToPx(90);
            UiUtils.measureExact(avatarView, itemSize, itemSize);
            // The title is given the width left after the avatar and 24dp of padding, and the
            // avatar's height. At density 3 with width 1080: 1080 - 72 - 198 = 810px.
            UiUtils.measureExact(titleView, width - UiUtils.dpToPxRounded(24) - itemSize, itemSize);
            subtitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(avatarView, getPadding(), getPadding());
            UiUtils.layoutAt(titleView, avatarView.getRight() + UiUtils.dpToPxRounded(8), avatarView.getTop());
            // The subtitle is placed so its bottom edge equals the avatar's bottom, overlapping
            // the title's lower area if the title fills both lines.
            UiUtils.layoutAt(subtitleView, titleView.getLeft(), avatarView.getBottom() - subtitleView.getMeasuredHeight());
        }
    }

    /**
     * Stacks ItemViews vertically, with an 8dp gap after every row, including the last.
     */
    class ItemListView extends FrameLayout {

        public ItemListView(@NonNull Context context) {
            super(context);
        }

        /**
         * Appends one ItemView per item and never removes old ones, so it relies on being called
         * once per list.
         */
        public void setItems(List<SessionItem> items) {
            for (int i = 0; i < items.size(); i++) {
                ItemView view = new ItemView(getContext());
                view.bind(items.get(i));
                addView(view);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                ItemView itemView = (ItemView) getChildAt(i);
                // The height passed in is whatever the row measured before, but ItemView always
                // measures 90dp, so each row ends up 90dp tall. At density 3, three rows give 3 ×
                // (270 + 24) = 882px.
                UiUtils.measureExact(itemView, width, itemView.getMeasuredHeight());
                height += itemView.getMeasuredHeight() + UiUtils.dpToPxRounded(8);
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int dif = 0;
            for (int i = 0; i < getChildCount(); i++) {
                ItemView itemView = (ItemView) getChildAt(i);
                // dif follows the same running sum as onMeasure, so each row starts just below the
                // previous row's gap.
                UiUtils.layoutAt(itemView, 0, dif);
                dif += itemView.getMeasuredHeight() + UiUtils.dpToPxRounded(8);
            }
        }
    }

    /**
     * Section with a small colored bar and header text, followed by its item list indented by the
     * default padding on both sides.
     */
    class SectionView extends FrameLayout {

        public SectionView(@NonNull Context context, String title) {
            super(context);
            this.divider = new View(getContext());
            this.divider.setBackgroundColor(0xff117bfd);
            addView(this.divider);
            this.headerText = new TextView(getContext());
            headerText.setTextSize(16);
            headerText.setTextColor(0xff424242);
            headerText.setText(title);
            addView(this.headerText);
            this.listView = new ItemListView(getContext());
            addView(this.listView);
        }

        /**
         * The text is re-applied to itself and a layout requested, so the header is measured again
         * along with the newly added list.
         */
        public void bindItems(List<SessionItem> items) {
            this.listView.setItems(items);
            this.headerText.setText(this.headerText.getText());
            this.headerText.requestLayout();
        }

        private TextView headerText;
        private ItemListView listView;
        private View divider;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;
            int gap = UiUtils.dpToPxRounded(20);
            // Height is the 20dp gap plus the 18dp bar plus the list height. At density 3 with a
            // 882px list: 60 + 54 + 882 = 996px.
            height += gap;
            UiUtils.measureExact(this.divider, UiUtils.dpToPxRounded(2), UiUtils.dpToPxRounded(18));
            height += this.divider.getMeasuredHeight();
            this.headerText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // The list is measured narrower by twice the default padding, matching the single
            // padding offset it gets in onLayout.
            UiUtils.measureExact(this.listView, width - UiUtils.getDefaultPadding() * 2, this.listView.getMeasuredHeight());
            height += this.listView.getMeasuredHeight();
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The header starts 7dp right of the bar's left edge and 4dp from the top.
            UiUtils.layoutAt(this.headerText, UiUtils.getDefaultPadding() + UiUtils.dpToPxRounded(7), UiUtils.dpToPxRounded(4));
            UiUtils.alignVertically(divider, this.headerText, UiUtils.getDefaultPadding());
            // The list starts 8dp below the header's bottom.
            UiUtils.layoutAt(this.listView, UiUtils.getDefaultPadding(), this.headerText.getBottom() + UiUtils.dpToPxRounded(8));
        }
    }

    /**
     * Holds all six sections plus an empty-state image and text. Each section is bound to its list
     * at construction, so later changes to the lists do not add rows.
     */
    class ContentView extends FrameLayout {

        private ImageView emptyImage;
        private TextView emptyText;

        public ContentView(@NonNull Context context) {
            super(context);
            myPostsSection = new SectionView(context, "你通过TA的帖子");
            this.myPostsSection.bindItems(pickerSessions);
            addView(this.myPostsSection);
            this.postsOfMeSection = new SectionView(context, "TA通过你的帖子");
            this.postsOfMeSection.bindItems(pickeeSessions);
            addView(this.postsOfMeSection);
            this.myLikesSection = new SectionView(context, "你点赞过TA的帖子");
            this.myLikesSection.bindItems(likerSessions);
            addView(this.myLikesSection);
            this.likesOfMeSection = new SectionView(context, "TA点赞过你的帖子");
            this.likesOfMeSection.bindItems(likeeSessions);
            addView(this.likesOfMeSection);
            myCommentsSection = new SectionView(context, "你评论过TA的帖子");
            myCommentsSection.bindItems(commenterSessions);
            addView(myCommentsSection);
            commentsOfMeSection = new SectionView(context, "TA评论过你的帖子");
            commentsOfMeSection.bindItems(commenteeSessions);
            addView(commentsOfMeSection);
            emptyText = new TextView(getContext());
            emptyText.setTextColor(0xff808080);
            emptyText.setTextSize(15);
            emptyText.setText("你们没有互动记录，努力增加默契度吧");
            addView(emptyText);
            emptyImage = new ImageView(getContext());
            emptyImage.setImageResource(R.drawable.empty_random_post);
            // When all six lists are empty, only the empty-state views are visible; otherwise they
            // are GONE.
            int sum = pickerSessions.size() + pickeeSessions.size() + likerSessions.size() + likeeSessions.size() + commenterSessions.size() + commenteeSessions.size();
            if (sum == 0) {
                emptyImage.setVisibility(VISIBLE);
                emptyText.setVisibility(VISIBLE);
            } else {
                emptyImage.setVisibility(GONE);
                emptyText.setVisibility(GONE);
            }
            addView(emptyImage);
        }

        private SectionView myPostsSection;
        private SectionView postsOfMeSection;
        private SectionView myLikesSection;
        private SectionView likesOfMeSection;
        private SectionView myCommentsSection;
        private SectionView commentsOfMeSection;

        /**
         * Sets the section's visibility from its list: an empty list hides the section and adds 0
         * height. layoutSection then relies on the visibility set here.
         */
        public int measureSection(List<SessionItem> sessionItems, SectionView sectionView, int width) {
            int height = 0;
            if (sessionItems.size() != 0) {
                sectionView.setVisibility(VISIBLE);
                sectionView.measure(width, MeasureSpec.UNSPECIFIED);
                height += sectionView.getMeasuredHeight();
                return height;
            } else {
                sectionView.setVisibility(GONE);
                return height;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;
            height += measureSection(pickerSessions, this.myPostsSection, width);
            height += measureSection(pickeeSessions, this.postsOfMeSection, width);
            height += measureSection(likerSessions, this.myLikesSection, width);
            height += measureSection(likeeSessions, this.likesOfMeSection, width);
             height += measureSection(commenterSessions, this.myCommentsSection, width);
             height += measureSection(commenteeSessions, this.commentsOfMeSection, width);
            // The empty state reserves a fixed 350dp on top of zero section height, giving the
            // 120dp image room to be centered.
            if (emptyImage.getVisibility() == VISIBLE) {
                UiUtils.measureExact(emptyImage, UiUtils.dpToPx(120), UiUtils.dpToPx(120));
                this.emptyText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                height += UiUtils.dpToPx(350);
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Places a visible section at top and returns the next top. A hidden section takes no
         * space, and the list argument is not read.
         */
        public int layoutSection(SectionView sectionView, List<SessionItem> sessionItems, int top) {
            if (sectionView.getVisibility() == VISIBLE) {
                UiUtils.layoutAt(sectionView, 0, top);
                top += sectionView.getMeasuredHeight();
                return top;
            } else {
                return top;
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Sections are stacked in this order: pickee, picker, commentee, commenter, likee,
            // liker. This differs from the order in which they were added, but the total height is
            // the same sum onMeasure computed.
            top = layoutSection(this.postsOfMeSection, pickeeSessions, 0);
             top = layoutSection(this.myPostsSection, pickerSessions, top);
            top = layoutSection(this.commentsOfMeSection, commenteeSessions, top);
            top = layoutSection(this.myCommentsSection, commenterSessions, top);
            top = layoutSection(this.likesOfMeSection, likeeSessions, top);
            top = layoutSection(this.myLikesSection, likerSessions, top);
            if (emptyImage.getVisibility() == VISIBLE) {
                // The image is centered in the content area, and the text is centered horizontally
                // starting at the image's bottom.
                UiUtils.centerIn(emptyImage, this);
                UiUtils.alignHorizontally(emptyText, this, emptyImage.getBottom());
            }
        }
    }
}
