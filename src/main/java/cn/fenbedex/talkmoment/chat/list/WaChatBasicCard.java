/*
 * Renders one chat-list row around a message body view that each subclass supplies through
 * getContent(), placing it inside an inner frame layout with the avatar, name, level badge,
 * selection checkbox, like button and send-state icon. setModel binds a ChatListModel in a fixed
 * order. It moves the send-state listener and the Observable registration from the previous model
 * to the new one, resolves avatar and name either from the logged-in user or from the model's JSON
 * data, and then attaches the content view. Afterwards the card reacts to the list configuration
 * it observes (selection mode, user-info refresh, name colour), to its state model, and to send
 * callbacks that switch the state icon. Holding a finger on the content for 500 ms opens a
 * copy/forward/withdraw popup. The inner layout places its children on the left for incoming
 * messages and mirrors them on the right for the user's own messages.
 */
package cn.fenbedex.talkmoment.chat.list;

import unnamed.StringUtils;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ui.PopMenuItem;
import cn.fenbedex.corelib.core.ui.PopMenuView;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.WaMessageForwardView;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.AvatarFrameView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ChatbotUrls;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.DebugSettings;
import unnamed.GroupSettings;
import unnamed.ResourceLoader;
import unnamed.LoadTask;
import unnamed.UserProfile;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import unnamed.MessageSendListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Abstract base for message cards: a subclass must return its body view from getContent(), and may
 * override initResource() and the hooks at the end of the class.
 */
public abstract class WaChatBasicCard extends WaBaseRecycleItem<ChatListModel> implements View.OnClickListener, INoProGuard, MessageSendListener, Observer {

    protected int mPadding;

    protected int mPaddingX;

    protected int mPaddingY;

    private int mColorLineWidth;

    protected int mActionViewHeight;

    protected int mMaxContentWidth;

    /**
     * 内容距离上下的距离
     */
    protected int mContentPadding;

    /**
     * Vertical offset of the content when the avatar row is shown; it is also where the measured
     * height starts in that case.
     */
    private int mContentHasAvatarToTop;

    /**
     * 头像和边缘的距离
     */
    protected int mAvatarToBorder;

    /**
     * 内容和头像的距离
     */
    protected int mAvatarToContent;

    /**
     * Exact height given to the name view during measure.
     */
    private int mNameHeight;

    /**
     * Fixed x of the content for incoming messages, measured from the inner layout's left edge.
     */
    private int mContentToLeft;

    /**
     * Assigned by the inner layout's constructor, together with mAvatarSize, rather than by
     * initResource().
     */
    protected int mAvatarAISize;

    protected int mSuperScriptSize;

    protected int mCheckBoxSize;

    /**
     * Set to 28dp when the inner layout is built; used both as the avatar's exact measure and as
     * the circle-crop size in loadAvatar.
     */
    protected int mAvatarSize;

    protected int mGoodBtnSize;

    protected int mLeftPadding;

    /**
     * When false, the inner layout measures and places only the content view, with no avatar,
     * name, checkbox or icons.
     */
    private boolean mUserInfoVisible = true;

    private int mHeadViewPaddingY;

    protected CheckBox mCheckBox;

    protected ChatShareView mCheckBoxBg;

    protected ImageView mArrow;
    
    protected View mCheckBoxMask;

    protected AvatarFrameView mAvatar;

    protected ViewGroup mContent;

    protected CardContentLayout mCardContent;

    /**
     * Filled from a dimension resource in initResource().
     */
    int mItemPaddingTop;

    protected TextView mNameView;

    protected CommendView mCommendView;

    private int mCommendSize;

    protected RecommendCard mRecommendModel;

    protected Context mApplicationContext;

    protected ChatListConfig mListBridge;

    /**
     * Chosen by setListBridge from the bridge's flags and run on every setModel; it stays null
     * until a bridge is set.
     */
    protected ListActionListener mItemProxyInterface; // item动作代理接口

    private ResultCallback<String> mOnAvatarClickListener;

    /**
     * 消息类型
     */
    protected String mType;

    protected StateModel mStateModel;

    /**
     * Set just before a programmatic setChecked, so the checkbox listener skips one change instead
     * of writing it back to the model.
     */
    protected boolean mCheckBroadcasting = false;
    
    protected boolean mIsSameModel = false;

    protected boolean mIsStateChanged = false;

    /**
     * Result of hasAvatar() cached by updateAvatar(), so measure and layout can branch on it
     * without parsing the message JSON again.
     */
    protected boolean mHasAvatar;
    protected ImageView mLevelView;
    protected View mSendStateIcon;

    /**
     * Rotation animation for the "sending" icon, loaded once by the inner layout and reused for
     * every send.
     */
    private Animation mStateAnimation;
    /**
     * Field setup comes first because the inner layout's constructor reads mType, and the avatar,
     * name, checkbox and icon views only exist once that layout is built.
     */
    public WaChatBasicCard(Context context,  String type) {

        super(context);

        // The application context is kept separately from the view's own context.
        mApplicationContext = context.getApplicationContext();

        mType = type;
        
        setBackgroundColor(Color.TRANSPARENT);

        // Runs from the superclass constructor, so an override in a subclass runs before that
        // subclass's own field initialisers.
        initResource();

        mCardContent = new CardContentLayout(context);
        addView(mCardContent);
        // Placeholder bridge whose onAction ignores every command, so calls through mListBridge
        // work before setListBridge replaces it; the card does not observe this instance.
        mListBridge = new ChatListConfig() {
            @Override
            public void onAction(int command, Object value) {

            }
        };
        // Lets children that extend past the card's bounds still draw.
        setClipChildren(false);
    }
    
    public void setNameTextColor(int color) {
        // Needs the inner layout built in the constructor, because that is where mNameView is
        // created.
        mNameView.setTextColor(color);
    }

    /**
     * Switches between the full row and the content-only layout; the measure pass branches on this
     * flag, which is why a relayout is requested.
     */
    public void setUserInfoVisible(boolean visible) {
        mUserInfoVisible = visible;
        requestLayout();
        postInvalidate();
    }
    /**
     *  判断是否支持转发功能，对聊天信息进行过滤
     *  系统提示消息和自建View不能转发
     */
    protected boolean canForward(){
        // System, new-line and time cards are rejected by their concrete type before any model is
        // inspected.
        if(this instanceof WaSystemCard || this instanceof WaNewLineCard || this instanceof WaTimeCard){
            return false;
        }
        // Only models whose inner model is a WaLabChatModel carry a state updater; any other model
        // cannot be forwarded.
        WaLabChatModel labChatModel = getLabChatModel(mModel);

        if(labChatModel == null)
        {
            return false;
        }

        // Forwarding is offered only when the updater's state equals exactly 1.
        int realValue = labChatModel.getStateUpdater().getState();

        if(1 == realValue){
            return true;
        }
        return false;
    }

    /**
     *  判断是否支持撤回功能，对聊天信息进行过滤
     *  系统提示消息和自建View不能撤回
     */
    protected boolean canWithdraw(){
        // Uses the same type filter as canForward.
        if(this instanceof WaSystemCard || this instanceof WaNewLineCard || this instanceof WaTimeCard){
            return false;
        }
        WaLabChatModel labChatModel = getLabChatModel(mModel);

        if(labChatModel == null)
        {
            return false;
        }

        // Uses the same state-equals-1 check as canForward.
        int realValue = labChatModel.getStateUpdater().getState();
        if(1 != realValue){
            return false;
        }
        // Withdraw additionally requires the avatar to be shown and the message to be the user's
        // own, meaning a request/response type or a state model with right gravity.
        if(hasAvatar()){
            if(isRequest() || (mStateModel != null && mStateModel.isGravityRight()))
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean mTouchEventHandled = false;

    protected int mTouchDownX = 0;

    protected int mTouchDownY = 0;

    private Point mMenuAnchor;

    /**
     * Detects a long press on the content by scheduling mMenuPopCallback on DOWN and cancelling it
     * on movement past the touch slop, on UP/CANCEL, or on any event outside the content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
            // Each new gesture starts unconsumed, even when it begins outside the content.
            mTouchEventHandled = false;
        }
        // Only touches inside the content view drive the popup timer.
        if(UiUtils.isTouchInside(event, mContent)){
            if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                mTouchEventHandled = false;
                // The anchor is the raw touch point moved up and left by 80dp; on a screen where
                // 80dp is 240px, a press at raw (500, 900) anchors the menu at (260, 660).
                mMenuAnchor = new Point(((int) event.getRawX() - UiUtils.dpToPxRounded(80)), ((int) event.getRawY() - UiUtils.dpToPxRounded(80)));
                postDelayed(mMenuPopCallback, 500);
            }else if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
                // A MOVE inside the content with no anchor recorded yet returns false without
                // calling super, so children do not receive that move.
                if(null == mMenuAnchor){
                    return false;
                }
                // The same 80dp shift is removed before comparing, so this measures the finger's
                // travel from the DOWN point. With a 24px slop, a 30px drift on either axis
                // cancels the pending popup.
                if(Math.abs(event.getRawX() - UiUtils.dpToPxRounded(80) - mMenuAnchor.x) > ViewConfiguration.get(getContext()).getScaledTouchSlop()||
                        Math.abs(event.getRawY() - UiUtils.dpToPxRounded(80) - mMenuAnchor.y) > ViewConfiguration.get(getContext()).getScaledTouchSlop()){
                    removeCallbacks(mMenuPopCallback);
                }
            }else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
                // Lifting or cancelling before 500 ms cancels the popup, so a short tap still
                // reaches the content as a normal click.
                removeCallbacks(mMenuPopCallback);
            }
        }else {
            // A touch that leaves the content cancels any pending popup.
            removeCallbacks(mMenuPopCallback);
        }
        // Once the menu has opened, the rest of the gesture is consumed so the release does not
        // also click the content. The flag is cleared by the next down.
        if(mTouchEventHandled){
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Runs on the UI thread 500 ms after DOWN, unless it was cancelled by the checks above.
     */
    private Runnable mMenuPopCallback = new Runnable() {
        @Override
        public void run() {
            // Set before building the menu, so dispatchTouchEvent swallows the remaining events of
            // this gesture.
            mTouchEventHandled = true;
            ViewParent listView = getParent();
            if(listView != null && listView instanceof WaChatListView){
                ((WaChatListView)listView).mQuitHidingInput = true;
            }
            // The empty onDraw suppresses only the menu's own drawing; the rounded background set
            // below and the item children are still drawn.
            final PopMenuView menuDialog = new PopMenuView(getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                }
            };

            // A single column lays the items out as a vertical list.
            menuDialog.setColNum(1);
            menuDialog.setMaxColumn(1);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPxRounded(4));
            drawable.setColor(0xFF222222);
            menuDialog.setBackground(drawable);

            // Items are added in the order copy, forward, withdraw, and each one only when its
            // condition holds, so the menu's item indices change from card to card.
            if(WaChatBasicCard.this instanceof WaTextCard || WaChatBasicCard.this instanceof WaRequestCard){
                PopMenuItem menuItem = new PopMenuItem(getContext());
                menuItem.setTitle("复制");
                menuItem.setId(R.id.copy);
                menuDialog.addMenuItem(menuItem);
            }
            if(canForward()){
                PopMenuItem menuItem = new PopMenuItem(getContext());
                menuItem.setTitle("转发");
                menuItem.setId(R.id.forward);
                menuDialog.addMenuItem(menuItem);
            }
            if(canWithdraw()){
                PopMenuItem menuItem = new PopMenuItem(getContext());
                menuItem.setTitle("撤回");
                menuItem.setId(R.id.withdraw);
                menuDialog.addMenuItem(menuItem);
            }

            menuDialog.setPopMenuClickListener(new PopMenuView.OnPopMenuClickListener() {
                @Override
                public void onPopMenuClick(int index, int menuId) {
                    // Actions are chosen by menu id rather than by index, because the index of an
                    // item depends on which items were added.
                    if(menuId == R.id.copy){
                        if(WaChatBasicCard.this instanceof WaTextCard){
                            ((WaTextCard)WaChatBasicCard.this).copy();
                        }else if(WaChatBasicCard.this instanceof WaRequestCard){
                            ((WaRequestCard)WaChatBasicCard.this).copy();
                        }
                    }else if(menuId == R.id.forward){
                        // Opens the forward screen for the currently bound model.
                        WaMessageForwardView view = new WaMessageForwardView(getContext(),mModel);
                        TalkUiManager.getInstance().showView(view);
                    }else if(menuId == R.id.withdraw){
                        // The callback acts only while this card is still a child of a
                        // WaLabChatListView. It refreshes the card's adapter row and removes the
                        // model's inner message from the list's room provider.
                        TalkManager.withdrawMessage(mModel, new ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                ViewParent listView = getParent();
                                if(listView == null || !(listView instanceof WaLabChatListView)){
                                    return;
                                }
                                WaLabChatListView chatList = ((WaLabChatListView)listView);
                                int position = chatList.getChildAdapterPosition(WaChatBasicCard.this);
                                chatList.getAdapter().notifyItemChanged(position);
                                chatList.chatRoomProvider.removeMessage(mModel.getModel());
                            }
                        });
                    }
                }
            });
            // Shows the menu at the anchor computed on DOWN.
            TalkUiManager.getInstance().showPopupAt(menuDialog, mMenuAnchor);
        }
    };

    /**
     * On every attach with a bound model and a bridge, it sends command 6 once per model and then
     * command 7.
     */
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (mModel == null) {
            return;
        }

        if (mListBridge == null) {
            return;
        }

        // isDeleted works as a sent-once flag here: the first attach of a model sends 6 and then
        // 7, while a later re-attach of the same model sends only 7.
        if (!mModel.isDeleted) {
            mListBridge.onAction(6, mModel);
            mModel.isDeleted = true;
        }

        mListBridge.onAction(7, mModel);
    }

    /**
     * Converts dimension resources and fixed dp values into pixel fields that measure and layout
     * read later; a subclass override must still fill the fields that this class's layout uses.
     */
    protected void initResource() {

        mLeftPadding = 0;

        mPadding = getSize(R.dimen.c_padding);

        mPaddingX = getSize(R.dimen.lv_item_text_padding_x);

        mPaddingY = getSize(R.dimen.lv_item_text_padding_y);

        mMaxContentWidth = getSize(R.dimen.lv_item_content_max_width);

        mContentPadding =  getSize(R.dimen.lv_item_content_padding);

        mItemPaddingTop = getSize(R.dimen.lv_item_padding_bottom);

        mSuperScriptSize = getSize(R.dimen.lv_super_script_size);

        mAvatarToBorder = getSize(R.dimen.lv_avatar_to_border);

        mAvatarToContent = getSize(R.dimen.lv_avatar_to_content);

        mCheckBoxSize = UiUtils.dpToPx(32);

        mGoodBtnSize = UiUtils.dpToPx(28);

        mColorLineWidth = UiUtils.dpToPx(3);

        mActionViewHeight = UiUtils.dpToPx(64);

        mNameHeight = UiUtils.dpToPx(17);

        mContentHasAvatarToTop = UiUtils.dpToPx(28);

        mContentToLeft = UiUtils.dpToPx(48);

        mCommendSize = UiUtils.dpToPx(30);
    }

    /**
     * Text, news and answer cards get a rounded background, using the chat variant when the item
     * proxy is a ChatItemProxy; every other type gets null.
     */
    protected Drawable getContentRoundDrawable() {
        if("text".equals(mType) || "news".equals(mType)|| "answer".equals(mType)){
            if(isChatItem()){
                return getResources().getDrawable(R.drawable.card_chat_bg);
            }
            return getResources().getDrawable(R.drawable.card_bg);
        }else {
            return null;
        }
    }

    public CheckBox getCheckBox(){
        return mCheckBox;
    }

    public RecommendCard getRecommendModel(){
        return mRecommendModel;
    }


    /**
     * Rebinding order matters: the listener and observer steps below still read the previous
     * mModel, and mStateModel must be set before updateAvatar decides which side the message
     * belongs to.
     */
    @Override
    public void setModel(ChatListModel model) {

        // Reads the old mModel to clear its updater's listener, then registers this card on the
        // new model's updater, so it has to run before mModel is reassigned.
        updateState(model);

        // Gives the item proxy its per-bind chance to act; with a ChatItemProxy this shows the
        // selection views in check mode and makes the name white.
        if (mItemProxyInterface != null) {
            mItemProxyInterface.onAction(model);
        }

        // Clears the old model's state listener, the send-icon animation, the level image and the
        // avatar images.
        release();

        mIsSameModel = false;
        // The old model is detached from this card's observer and has its playback stopped, so it
        // no longer drives this view.
        if(mModel != null){
            if(mStateModel instanceof Observable){
                ((Observable) mStateModel).deleteObserver(this);
            }
            mModel.stopPlayback();
        }
        mModel = model;
        mStateModel = mModel.getStateModel();
        // Every bind resets the model's isPinned flag.
        model.isPinned = false;
        mModel = model;
        // Gives the model a back-reference to the card that now displays it.
        mModel.setCard(this);
        // When the state model is an Observable, its notifications reach update(), which then
        // calls mModel.updateState().
        if(mStateModel instanceof Observable){
            ((Observable) mStateModel).addObserver(this);
        }
        updateAvatar();
        
        // The subclass's body view; a null result ends the bind before the content is attached and
        // before the checkbox is synced.
        mContent = getContent();

        if (mContent == null) {
            return;
        }

        // When an item click listener is set, the content's own click handling is stripped, so
        // touches fall through to the item.
        if (mItemClickListener != null) {
            disableClick(mContent);
        }

        // The content is added only once; adding a view that already has this layout as its parent
        // would throw.
        if (mCardContent.indexOfChild(mContent) == -1) {
            mCardContent.addView(mContent);
        }

        // The checkbox is set only when its state differs from the model, because setChecked with
        // an unchanged value fires no listener and would leave mCheckBroadcasting set to swallow
        // the user's next toggle.
        if (mCheckBox.isChecked() != mModel.isRead) {
            mCheckBroadcasting = true;
            mCheckBox.setChecked(mModel.isRead);
        }
    }

    @Override
    protected void onModelChanged(ChatListModel model) {

    }

    /**
     * Walks the whole subtree depth-first, removing click listeners and clickability from the view
     * and every descendant.
     */
    private void disableClick(View v) {

        v.setOnClickListener(null);

        v.setClickable(false);

        if (v instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {

                disableClick(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Reads the incoming model but calls removeUpdateListener, which works on the previously bound
     * mModel.
     */
    private void updateState(ChatListModel model) {

        WaLabChatModel labChatModel = getLabChatModel(model);

        if(labChatModel == null)
        {
            return;
        }

        removeUpdateListener();

        labChatModel.getStateUpdater().setListener(this);
    }

    /**
     * Uses whichever model is currently bound, which during setModel is the previous one.
     */
    private void removeUpdateListener(){

        WaLabChatModel labChatModel = getLabChatModel(mModel);

        if(labChatModel == null)
        {
            return;
        }

        labChatModel.getStateUpdater().setListener(null);

    }

    /**
     * Returns null for a null model or for a model whose inner model is not a WaLabChatModel.
     */
    protected WaLabChatModel getLabChatModel(ChatListModel model) {

        WaLabChatModel labChatModel = null;

        if(model == null)
        {
            return null;
        }
        if(model.getModel() instanceof WaLabChatModel)
        {
            labChatModel = (WaLabChatModel)model.getModel();
        }

        return labChatModel;
    }

    /**
     * Expects the view's background to be a GradientDrawable; any other background type causes a
     * ClassCastException.
     */
    public void setImgColor(View view, int color){
        GradientDrawable myGrad = (GradientDrawable) view.getBackground();
        myGrad.setColor(color);
        view.setBackground(myGrad);
    }

    /**
     * passDownLoadAvatar decides whether a profile fetch by bot name follows. A loaded avatar URL
     * or a hidden avatar turns it off, and an empty nickname turns it back on.
     */
    private void updateAvatar() {
        String avatar = getAvatarUrl();
        boolean passDownLoadAvatar = true;
        mAvatar.clearImages();
        if (!hasAvatar()){
            mHasAvatar = false;
            mAvatar.setVisibility(GONE);
            passDownLoadAvatar = false;
        }
        else {
            mHasAvatar = true;
            mAvatar.setVisibility(VISIBLE);
            if (!StringUtils.isEmpty(avatar)) {
                loadAvatar(avatar);
                passDownLoadAvatar = false;
            }
            // For the user's own messages, the name and the level badge come from the logged-in
            // profile; the badge drawable is looked up by name, so level 3 resolves to the
            // drawable "level3".
            if (isRequest() || (mStateModel != null && mStateModel.isGravityRight())) {
                mNameView.setText(UserManager.getInstance().getDisplayName());
                ApplicationInfo appInfo = getContext().getApplicationInfo();
                int resID = getResources().getIdentifier("level" + UserManager.getInstance().getProfile().getLevel(), "drawable", appInfo.packageName);
                Bitmap bm= BitmapFactory.decodeResource(getResources(),resID);
                mLevelView.setImageBitmap(bm);
            }
        }
        String nickName = getBotNickName();
        // Even when the avatar was already loaded or hidden, an empty nickname forces the fetch.
        if(TextUtils.isEmpty(nickName)){
            passDownLoadAvatar = true;
        }
        // For own messages getBotNickName returns the user's display name, so this text agrees
        // with the name set above.
        if(mHasAvatar){
            mNameView.setVisibility(VISIBLE);
            mNameView.setText(nickName);
            mLevelView.setVisibility(VISIBLE);
        }else {
            mNameView.setText("");
            mNameView.setVisibility(GONE);
            mLevelView.setVisibility(GONE);
        }


        if (passDownLoadAvatar) {
            final String botName = getBotName();
            // getTag ties the request to this card instance through its identity hash.
            ResourceLoader.with(getContext()).load(botName).start(new LoadTask.Listener() {

                @Override public void onStart() {}

                @Override
                public void onLoaded(final String key, final UserProfile fetchResult) {
                    // The profile listener may be called off the UI thread, so the view changes
                    // are posted.
                    post(new BaseTask() {

                        @Override
                        public void execute() {
                            // The result is applied only if it is for the requested bot and the
                            // card still shows that bot, because the card may have been rebound to
                            // another message while the load was running.
                            if (key != null && key.equals(botName) && botName.equals(getBotName())) {
                                loadAvatar(fetchResult.getAvatar());
                                mAvatar.loadBackgroundImage(fetchResult.getAvatarWidget());
                                // The bridge's nickname replaces the profile's display name only
                                // when useNickName is on, the message is not the user's own, and
                                // that nickname is non-empty.
                                if (mListBridge.useNickName && !isRequest() && !StringUtils.isEmpty(mListBridge.nickName)) {
                                    mNameView.setText(mListBridge.nickName);
                                } else {
                                    mNameView.setText(fetchResult.getDisplayName());
                                }
                                ApplicationInfo appInfo = getContext().getApplicationInfo();
                                int resID = getResources().getIdentifier("level" + fetchResult.getLevel(), "drawable", appInfo.packageName);
                                Bitmap bm= BitmapFactory.decodeResource(getResources(),resID);
                                mLevelView.setImageBitmap(bm);
                            }
                        }
                    });
                }

                @Override public String getTag() {
                    return Integer.toHexString(System.identityHashCode(WaChatBasicCard.this));
                }
            });
        }
    }

    /**
     * The avatar frame widget is reloaded each time, taken from the current side's widget URL.
     */
    private void loadAvatar(String avatar) {
        mAvatar.loadBackgroundImage(getAvatarWidgetUrl());
        // A stored default avatar is replaced by a fixed image.
        if(avatar.endsWith("default_avatar.jpeg")){
            avatar = "http://image.cdn-a.example/legoman/avatar/avatardefault_avatar.png";
        }
        //数据中含有"-_-"时直接加载原图，不使用缩略图和圆形裁剪
        if(mModel.getData() != null && mModel.getData().contains("-_-")){
            // The load is skipped once the context is destroyed, because Glide refuses to start
            // requests for a destroyed activity.
            if(ClickGuard.isContextDestroyed(getContext())) { return; }
            Glide.with(getContext()).load(avatar).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(mAvatar.avatarImage);
        }else {
            // Normal avatars load as a small thumbnail URL, circle-cropped to mAvatarSize and
            // cached on disk.
            String url = ChatbotUrls.smallImageUrl(avatar);
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            }
            CircleCropTransformation circleCropTransformation = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);
            Glide.with(getContext()).load(url).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(circleCropTransformation)).into(mAvatar.avatarImage);
        }
    }

    /**
     * User requests shown in education mode never show an avatar; otherwise the result depends on
     * TextUtils2.isAnyEmpty over the avatar URL and bot name, and "notification" cards are
     * excluded.
     */
    protected boolean hasAvatar() {
        if(isRequest() && mListBridge != null && mListBridge.inEducation){
            return false;
        }
        return !TextUtils2.isAnyEmpty(getAvatarUrl(), getBotName()) && !"notification".equals(mType);
    }

    /**
     * Own messages use the logged-in user's avatar. Other messages parse the data first as a JSON
     * array, taking its first element, and then as a JSON object, reading "avatar" from whichever
     * parsed.
     */
    protected String getAvatarUrl() {
        String avatarUrl = null;
        if (isRequest() || (mStateModel != null && mStateModel.isGravityRight())) {
            avatarUrl = UserManager.getInstance().getAvatar();
        } else {
            JSONObject jsonObject = null;
            try {
                // For data `[{"avatar":"a"}]` the first element gives "a"; for data
                // `{"from":"x","avatar":"b"}` the array parse throws, and the object branch below
                // gives "b".
                JSONArray jsonArray = new JSONArray(mModel.getData());
                if (jsonArray.length() > 0) {
                    jsonObject = jsonArray.getJSONObject(0);
                }
            } catch (JSONException e) {
            }

            try {
                if (jsonObject == null) {
                    jsonObject = new JSONObject(mModel.getData());
                }
                // getBotName only reads a JSON object, so for array data it yields "" and the self
                // check below never matches.
                String pushRawName = getBotName();
                //如果是自己发出的消息就显示自己设置的信息
                if (!StringUtils.isEmpty(pushRawName) && pushRawName.equals(UserManager.getInstance().getRawName())) {
                    avatarUrl = UserManager.getInstance().getAvatar();
                } else {
                    // getString throws when the key is missing, and the catch below turns that
                    // into a null URL.
                    avatarUrl = jsonObject.getString("avatar");
                }
            } catch (JSONException e) {
                avatarUrl = null;
            }
        }

        return avatarUrl;
    }


    /**
     * Mirrors getAvatarUrl but reads "avatar_widget", with the user's own widget for own messages.
     */
    protected String getAvatarWidgetUrl() {
        String widgetUrl = null;
        if (isRequest() || (mStateModel != null && mStateModel.isGravityRight())) {
            widgetUrl = UserManager.getInstance().getAvatarWidget();
        } else {
            JSONObject jsonObject = null;
            try {
                JSONArray jsonArray = new JSONArray(mModel.getData());
                if (jsonArray.length() > 0) {
                    jsonObject = jsonArray.getJSONObject(0);
                }
            } catch (JSONException e) {
            }
            try {
                if (jsonObject == null) {
                    jsonObject = new JSONObject(mModel.getData());
                }
                String pushRawName = getBotName();
                //如果是自己发出的消息就显示自己设置的信息
                if (!StringUtils.isEmpty(pushRawName) && pushRawName.equals(UserManager.getInstance().getRawName())) {
                    widgetUrl = UserManager.getInstance().getAvatarWidget();
                } else {
                    widgetUrl = jsonObject.getString("avatar_widget");
                }
            } catch (JSONException e) {
                widgetUrl = null;
            }
        }
        return widgetUrl;
    }

    public String getNameString(){
        return mNameView.getText().toString();
    }

    /**
     * Reads "from" from the data as a JSON object; it returns "" when there is no model or inner
     * model, when the data is not an object, or when the key is missing.
     */
    public String getBotName() {

        JSONObject jsonObject = null;

        if (mModel == null || mModel.getModel() == null) {
            return "";
        }

        try {
            jsonObject = new JSONObject(mModel.getData());
            return jsonObject.getString("from");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Strips every "userbot_" substring and parses what is left, so "userbot_123" gives 123; an
     * empty name or non-numeric text throws inside the try and leaves the default 9000.
     */
    private int getBotId() {

        String botName = getBotName();

        int id = 9000;

        try {
            id = Integer.parseInt(botName.replace("userbot_", ""));
        } catch (Exception e) {

        }

        return id;
    }

    /**
     * Precedence: the user's display name for own messages, then a non-empty bridge nickname, then
     * "" without a model, then "nickname" from the data object.
     */
    public String getBotNickName() {
        if (isRequest() || (mStateModel != null && mStateModel.isGravityRight())) {
            return UserManager.getInstance().getDisplayName();
        } else {
            if (mListBridge != null && !StringUtils.isEmpty(mListBridge.nickName)) {
                return mListBridge.nickName;
            }else if ((mModel == null || mModel.getModel() == null)) {
                return "";
            } else {
                return getNickNameInData();
            }
        }
    }

    private String getNickNameInData() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(mModel.getData());
            return jsonObject.getString("nickname");
        } catch (JSONException e) {
            return "";
        }

    }

    /**
     * Reads "source" from the first array element or from the data object; it returns null when
     * the key is absent or neither parse succeeds.
     */
    private String getSource() {
        JSONObject jsonObject = null;
        try {
            JSONArray jsonArray = new JSONArray(mModel.getData());
            if (jsonArray.length() > 0) {
                jsonObject = jsonArray.getJSONObject(0);
            }
        } catch (JSONException e) {
        }
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject(mModel.getData());
            }

            if (jsonObject.has("source")) {
                return jsonObject.optString("source", "");
            }
        } catch (JSONException e) {
        }

        return null;
    }

    public String getType() {
        return mType;
    }

    public boolean isInLab() {
        return mListBridge != null && mListBridge.inLab;
    }

    public boolean isDiscuss(){
        return mListBridge.discuss;
    }

    /**
     * The like view applies only in lab lists, and only on cards that show an avatar.
     */
    private boolean isShowCommendView(){
        return isInLab() && hasAvatar();
    }

    public boolean isInEducation(){
        return mListBridge != null && mListBridge.inEducation;
    }

    public boolean isInCollect() {
        return mListBridge != null && mListBridge.inCollect;
    }

    /**
     * Stops playback before dropping the reference, while the model is still reachable.
     */
    public void unsetModel() {
        if (mModel != null) {
            mModel.stopPlayback();
            mModel = null;
        }
    }

    /**
     * Only lab models have a state updater listener to clear and a send-icon animation to stop;
     * the level and avatar images are cleared for every model.
     */
    @Override
    public void release() {

        WaLabChatModel labChatModel = getLabChatModel(mModel);

        if(labChatModel != null)
        {
            labChatModel.getStateUpdater().setListener(null);
            mSendStateIcon.clearAnimation();
        }
        ImageLoadHelper.clearImage(mLevelView);
        mAvatar.clearImages();
    }

    /**
     * Picks the first image index with a non-empty URL. When group settings are disabled, a
     * non-empty thumb is preferred over the source. The parameter named weight serves as the
     * requested width.
     */
    protected String convertToImgUrl(ChatImageListModel image, int weight, int height) {
        String strUrl = null;
        String matterImgUrl = "";
        int mAVal = 0;
        // If no entry is non-empty, the URL and index from the last entry are kept; with zero
        // images the result stays null.
        for ( int i = 0; i < image.getCount(); i++ ) {
            strUrl = image.getSrc(i);
            mAVal = i;
            matterImgUrl =  image.getThumb(i);
            if (!GroupSettings.getInstance().isEnabled()) strUrl = !StringUtils.isEmpty(matterImgUrl) ? matterImgUrl : strUrl;
            if ( !StringUtils.isEmpty(strUrl) ) {
                break;
            }
        }

        //此处加图片裁剪参数
        if ( strUrl != null && (strUrl.startsWith("http://image.cdn-a.example/") || strUrl.startsWith("http://image.cdn-b.example/"))) {
        	int iOwnW = image.getWidth( mAVal );
        	int iOwnH = image.getHeight( mAVal );
        	if ( iOwnW >= weight && iOwnH >= height ) {
        		strUrl += ( "&w=" + weight + "&h=" + height );
        	}
        }
        return strUrl;
    }

    /**
     * Draws the frame drawable at the photo's size, rotated 90 degrees when not on top, then
     * paints the photo with DST_OVER so that it lands beneath the frame's opaque pixels. The
     * result is a new bitmap and the input is not recycled here.
     */
    public Bitmap createStokeBitmap(Bitmap destBitmape, boolean isTop){
        Drawable drawable = getResources().getDrawable(R.drawable.multi_head_bound);
        Bitmap stoke = drawableToBitmap(drawable, destBitmape.getWidth(), destBitmape.getHeight());
        if(!isTop){
            stoke = adjustPhotoRotation(stoke, 90);
        }
        Canvas canvas = new Canvas(stoke);
        Paint paint = new Paint();
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
        paint.setXfermode(porterDuffXfermode);
        paint.setAntiAlias(true);
        canvas.drawBitmap(destBitmape, 0, 0, paint);
        return stoke;
    }


    /**
     * Averages one edge by downscaling: the top uses a 1x4 scale and reads pixel (0,0), the top
     * quarter; the other case uses 4x1 and reads pixel (3,0), the right quarter. A frame is added
     * only when that edge is very bright.
     */
    public Bitmap stoke(Bitmap bitmap, boolean isTop){
        if(isTop){
            Bitmap scale = Bitmap.createScaledBitmap(bitmap, 1, 4, true);
            int pxColor = scale.getPixel(0, 0);
            scale.recycle();
            float[] rgb = {Color.red(pxColor), Color.green(pxColor), Color.blue(pxColor)};
            // Weighted brightness 0.3R+0.6G+0.1B over 255: pure white gives 1.0 and is framed,
            // while grey (200,200,200) gives about 0.78 and is left as it is.
            if(((0.3f * rgb[0] + 0.6f * rgb[1] + 0.1f * rgb[2])/255) > 0.9){
                Bitmap temp = bitmap;
                bitmap = createStokeBitmap(temp, true);
                // The framed copy replaces the input and the input is recycled, so a caller must
                // use only the returned bitmap.
                temp.recycle();
            }
        }else {
            Bitmap scale = Bitmap.createScaledBitmap(bitmap, 4, 1, true);
            int pxColor = scale.getPixel(3, 0);
            scale.recycle();
            float[] rgb = {Color.red(pxColor), Color.green(pxColor), Color.blue(pxColor)};
            if(((0.3f * rgb[0] + 0.6f * rgb[1] + 0.1f * rgb[2])/255) > 0.9){
                Bitmap temp = bitmap;
                bitmap = createStokeBitmap(temp, false);
                temp.recycle();
            }
        }
        return bitmap;
    }

    
    /**
     * Returns a rotated copy about the bitmap's centre, or null if memory runs out; the source
     * bitmap is left untouched.
     */
    Bitmap adjustPhotoRotation(Bitmap bm, int orientationDegree)
    {

        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
        try
        {
            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);

        }
        catch (OutOfMemoryError ex)
        {
        }
        return null;

    }

    /**
     * The card takes exactly the inner layout's size, and passes the parent's specs straight to
     * it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mCardContent.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mCardContent.getMeasuredWidth() , mCardContent.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Any relayout of the card puts the inner layout back at x 0, undoing any horizontal
    	// offset.
    	UiUtils.layoutAt(mCardContent, 0, 0);
    }

    public int getSize(int id) {
        return UiUtils.getDimensionPixels(id);
    }

    public int getColor(int id) {
        return UiUtils.getColorCompat(id);
    }

    public int getInt(int id) {
        return getResources().getInteger(id);
    }
    
    protected String getString(int id){
    	return UiUtils.getStringRes(id);
    }

    /**
     * True for types starting with "request", for exactly "response", or for right-gravity state,
     * so every response also counts as a request.
     */
    public boolean isRequest() {

        return mType.startsWith("request") || "response".equals(mType) || (mStateModel != null && mStateModel.isGravityRight());
    }

    public boolean isResponse(){

        return "response".equals(mType);
    }

    public Bitmap drawableToBitmap(Drawable drawable, int width, int height) {

        // A drawable that reports OPAQUE gets RGB_565, which has no alpha and half the memory; any
        // other drawable gets ARGB_8888.
        Bitmap output = Bitmap.createBitmap(width, height,
                (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(output);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return output;
    }

    private boolean isStateChange() {
        return mIsStateChanged;
    }

    public ChatListModel getModel(){
        return mModel;
    }

    /**
     * Handles two sources: the list bridge, which passes an argument code, and the state model,
     * whose notifications ask the bound model to update its state.
     */
    @Override
    public void update(Observable o, Object arg) {
        if(mModel == null){
            return;
        }
        if (o instanceof ChatListConfig) {
            // The codes must arrive as boxed Integers, because Integer.equals is false for a Long
            // of the same value.
            if (arg != null && (arg.equals(2) || arg.equals(1))) {
                ChatListConfig bridge = ((ChatListConfig) o);
                if (bridge.checkMode) {
                    mCheckBoxBg.setVisibility(VISIBLE);
                } else {
                    mCheckBoxBg.setVisibility(View.GONE);
                }
                // Notification and gift cards never show the checkbox in check mode, although its
                // background still appears.
                if (bridge.checkMode && !mType.equals("notification") && !mType.equals("gift")) {
                    mCheckBox.setVisibility(View.VISIBLE);
                    mCheckBoxMask.setVisibility(View.VISIBLE);
                    mCheckBox.setChecked(mModel.isRead);
                } else {
                    mCheckBox.setVisibility(View.GONE);
                    mCheckBoxMask.setVisibility(View.GONE);
                    mCheckBox.setChecked(false);
                    // Leaving check mode clears the model's selection as well as the box.
                    mModel.isRead = false;
                }
            } else if (arg != null && (arg.equals("user_info"))) {
                if (isResponse() || isRequest() || (mStateModel != null && mStateModel.isGravityRight())) {
                    // The refresh is posted so that the view changes run on the UI thread,
                    // whatever thread notified the observers.
                    post(new BaseTask() {
                        @Override
                        public void execute() {
                            mNameView.setText(UserManager.getInstance().getDisplayName());
                            loadAvatar(UserManager.getInstance().getAvatar());
                            ApplicationInfo appInfo = getContext().getApplicationInfo();
                            int resID = getResources().getIdentifier("level" + UserManager.getInstance().getProfile().getLevel(), "drawable", appInfo.packageName);
                            Bitmap bm= BitmapFactory.decodeResource(getResources(),resID);
                            mLevelView.setImageBitmap(bm);
                        }
                    });
                }
            }else if(arg != null && (arg.equals(9) || arg.equals(10))){
                mNameView.setTextColor(Color.WHITE);
            }
        } else {
            mModel.updateState();
        }
    }

    /**
     * Reports the model's isExpanded flag, and false while nothing is bound.
     */
    public boolean isDark(){
        return mModel != null ? mModel.isExpanded : false;
    }
    
    /**
     * Every send callback first clears the icon's animation, so a spinner from an earlier state
     * never keeps running.
     */
    @Override
	public void onMessageWaitForSending() {
        
        mSendStateIcon.clearAnimation();
        
        mSendStateIcon.setVisibility(GONE);
        
    }

    /**
     * Shows the sending drawable and spins it with the preloaded linear animation.
     */
    @Override 
    public void onMessageSending() {

        mSendStateIcon.clearAnimation();
        
        mSendStateIcon.setVisibility(VISIBLE);
        
        mSendStateIcon.setBackgroundResource(R.drawable.chat_state_sending);
        
        mSendStateIcon.startAnimation(mStateAnimation);
         
    }

    @Override
    public void onMessageSendSuccess(long localId, long serverId) {
        
        mSendStateIcon.clearAnimation();
        
        mSendStateIcon.setVisibility(GONE);
          
    }

    /**
     * The error icon stays visible, and a tap on it is handled by the icon's click listener in the
     * inner layout; a toast is shown only for non-empty text.
     */
    @Override
    public void onMessageSendErr(String toast) {

        mSendStateIcon.clearAnimation();
        
        mSendStateIcon.setVisibility(VISIBLE);
        
        mSendStateIcon.setBackgroundResource(R.drawable.chat_state_send_err);
        
        if ( !StringUtils.isEmpty(toast) ) {
        	TalkUiManager.getInstance().showRedToast(toast);
        }
    }

    @Override
    public void onUploadProgress(int progress) {

    }

    /**
     * Avatar and name clicks require a login first and then a profile. Own messages open the
     * user's own fans group, and others open it for getBotId(), which falls back to 9000.
     */
    @Override
    public void onClick(View view) {

        if (view == mAvatar || view == mNameView) {
            if (!UserManager.getInstance().isLoggedIn()){
                UserManager.getInstance().showLogin();
                return;
            }
            if (!UserManager.getInstance().isLoggedInWithProfile()) {
                UserManager.getInstance().checkLogin();
                return;
            }
            if(isRequest() || (mStateModel != null && mStateModel.isGravityRight())){
                if (mListBridge.inLab){
                    StatisticsCenter.getInstance().onEvent(getContext(), "msg_mypic_click");
                }
                ProfileApi.openFansGroup(getContext(), AppSettings.getUid());
            }else {
                // Only the statistics event differs between an avatar click and a name click; a
                // name click in a lab list records nothing.
                if(view == mAvatar){
                    if (mListBridge.inLab){
                        StatisticsCenter.getInstance().onEvent(getContext(), "msg_userpic_click");
                    }else {
                        StatisticsCenter.getInstance().onEvent(getContext(), "comment_userpic");
                    }
                }else {
                    if(!mListBridge.inLab){
                        StatisticsCenter.getInstance().onEvent(getContext(), "comment_username");
                    }
                }
                ProfileApi.openFansGroup(getContext(), getBotId());
            }
        }else {
            super.onClick(view);
        }
    }

    /**
     * Like getBotName, reading "from" from the data object, with an extra check that turns an
     * empty value into "".
     */
    public String getTrueBotName(){
        JSONObject jsonObject = null;

        if (mModel == null || mModel.getModel() == null) {
            return "";
        }

        try {
            jsonObject = new JSONObject(mModel.getData());
            String botName = jsonObject.getString("from");
            if(null == botName || "".equals(botName)){
                return "";
            }
            return botName;
        } catch (JSONException e) {
        }

        return "";
    }

    /**
     * An avatar long press is consumed only in debug mode, with a bridge that allows long presses
     * outside lab lists; it then sends command 4 with the bot name.
     */
    @Override
    public boolean onLongClick(View view) {

        if (view == mAvatar) {
            if (mListBridge == null || mListBridge.disableLongPress || mListBridge.inLab){
                return false;
            }
            String name = getTrueBotName();
            if (DebugSettings.getInstance().isDebugMode()){
                mListBridge.onAction(4, name);
                return true;
            }
        }
        return super.onLongClick(view);
    }

    public void setOnAvatarClickListener(ResultCallback<String> resultCallback) {
        mOnAvatarClickListener = resultCallback;
    }

    /**
     * Registers the card as an observer of the bridge and chooses the item proxy, with lab taking
     * precedence over otherItem. It has to be called before setModel for the proxy to run and for
     * isChatItem to be meaningful.
     */
    public void setListBridge(ChatListConfig bridge) {
        mListBridge = bridge;
        mListBridge.addObserver(this);
        if(mListBridge.inLab){
            mItemProxyInterface = new LabItemProxy();
        }else if(mListBridge.otherItem){
            mItemProxyInterface = new OtherItemProxy();
        }else {
            mItemProxyInterface = new ChatItemProxy();
        }
    }

    public ChatListConfig getListBridge() {
        return mListBridge;
    }

    /**
     * 在滑动的卡片中的滑动View
     *
     * @return 滑动View
     */
    public View getDragView() {
        return mCardContent;
    }

    /**
     * True only when setListBridge chose ChatItemProxy, meaning the bridge was neither lab nor
     * otherItem.
     */
    public boolean isChatItem() {
        return mItemProxyInterface instanceof ChatItemProxy;
    }

    /**
     * Animates the inner layout's left edge back to 0 over 300 ms by relaying it out on every
     * frame; a left edge of 120 steps down through values like 120, 60, 0, and nothing happens
     * when it is already at 0.
     */
    public void onItemReset() {
        if (mCardContent.getLeft() == 0) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(mCardContent.getLeft(), 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                UiUtils.layoutAt(mCardContent, value, 0);
            }
        });
        animator.start();
    }

    /**
     * Owns every fixed child view; the order of addView sets the drawing order, and the content
     * view that setModel adds later draws above all of them.
     */
    class CardContentLayout extends FrameLayout {

        public CardContentLayout(@NonNull Context context) {

            super(context);

            // Set here so the avatar size exists before the first measure and before any avatar
            // load.
            mAvatarSize = UiUtils.dpToPx(28);

            mAvatarAISize = UiUtils.dpToPx(12);

            mAvatar = new AvatarFrameView(context);
            mAvatar.setOnClickListener(WaChatBasicCard.this);
            mAvatar.setOnLongClickListener(WaChatBasicCard.this);
            addView(mAvatar);

            mNameView = new TextView(getContext());
            mNameView.setTextSize(10);
            mNameView.setTextColor(Color.WHITE);
            mNameView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mNameView.setGravity(Gravity.CENTER_VERTICAL);
            mNameView.setOnClickListener(WaChatBasicCard.this);
            mNameView.setVisibility(GONE);
            addView(mNameView);

            mLevelView = new ImageView(context);
            addView(mLevelView);

            // Stretches across the whole row in check mode, and forwards its clicks to the
            // checkbox so that tapping anywhere toggles the selection.
            mCheckBoxMask = new View(getContext());
            mCheckBoxMask.setVisibility(GONE);

            mCheckBoxMask.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                	mCheckBox.performClick();
                }
            });

            addView(mCheckBoxMask);

            mCheckBoxBg = new ChatShareView(context);
            addView(mCheckBoxBg);

            mCheckBox = new CheckBox(getContext());
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // A programmatic change from setModel is skipped once, so only user toggles
                    // write into isRead.
                    if (mCheckBroadcasting) {
                        mCheckBroadcasting = false;
                        return;
                    }

                    mModel.isRead = isChecked;
                }
            });

            mCheckBox.setVisibility(View.GONE);
            mCheckBox.setButtonDrawable(R.drawable.check_box_btn_bg);
            mCheckBox.setBackgroundColor(Color.TRANSPARENT);
            addView(mCheckBox);

            mCommendView = new CommendView(context);
            mCommendView.setVisibility(GONE);
            addView(mCommendView);

            mSendStateIcon = new View(getContext());
            mSendStateIcon.setBackgroundResource(R.drawable.chat_state_sending);
            // A debounced tap resends only while the state updater reports 2, passing the lab
            // model to the bridge as command 15.
            mSendStateIcon.setOnClickListener(new DebouncedClickListener(true) {

                @Override
                public void onSafeClick(View view) {

                    WaLabChatModel labChatModel = getLabChatModel(mModel);

                    if(labChatModel == null)
                    {
                        return;
                    }

                    if ( labChatModel.getStateUpdater().getState() == 2 ) {
                        mListBridge.onAction(15, labChatModel);
                    }
                }
            });
            addView(mSendStateIcon);
            
            mStateAnimation = AnimationUtils.loadAnimation(context, R.anim.media_loading);
            LinearInterpolator lir = new LinearInterpolator();
            mStateAnimation.setInterpolator(lir);

            // The arrow's click casts the card to WaNewsCard, which assumes that only WaNewsCard
            // instances are built with type "news".
            if ("news".equals(mType)) {
                mArrow = new ImageView(getContext());
                mArrow.setImageResource(R.drawable.card_arrow_right);
                mArrow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((WaNewsCard) WaChatBasicCard.this).onClick();
                    }
                });
                addView(mArrow);
            }
        }

        /**
         * Records where each DOWN lands, in this layout's coordinates. A DOWN while the layout is
         * slid sideways only slides it back, and consumes the gesture so that nothing underneath
         * is tapped.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN){
                mTouchDownX = (int)event.getX();
                mTouchDownY = (int)event.getY();
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && getLeft() != 0) {
                onItemReset();
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // With the avatar row, the height is mContentHasAvatarToTop + content +
            // mContentPadding; without it, padding + content + padding. At 3x density, an 84px
            // offset, a 200px content and a 30px padding give 314.
            int desireHeight = mContentPadding;

            if (mContent == null) {
                return;
            }

            if (mUserInfoVisible) {
                UiUtils.measureExact(mAvatar, mAvatarSize, mAvatarSize);
                if (mHasAvatar){
                    desireHeight = mContentHasAvatarToTop;
                    int heightSpec = MeasureSpec.makeMeasureSpec(mNameHeight, MeasureSpec.EXACTLY);
                    // A spec value of 0 means UNSPECIFIED with size 0, so the name view is
                    // measured at its natural width and an exact 17dp height.
                    mNameView.measure(0, heightSpec);
                    mLevelView.measure(0, 0);
                }
                // Content is measured at exactly the maximum width, with its height left
                // unspecified.
                mContent.measure(MeasureSpec.makeMeasureSpec(mMaxContentWidth, MeasureSpec.EXACTLY), 0);
                desireHeight += (mContent.getMeasuredHeight() + mContentPadding);
                UiUtils.measureExact(mCheckBoxMask, widthSize, desireHeight);
                // The checkbox background uses its minHeight field as its width and spans the full
                // row height.
                UiUtils.measureExact(mCheckBoxBg, mCheckBoxBg.minHeight, desireHeight);
                UiUtils.measureExact(mCheckBox, mCheckBoxSize, mCheckBoxSize);

                mCommendView.measure(0, 0);
                if (mArrow != null && !isChatItem()) {
                    mArrow.measure(ViewUtil.dpToPx(getContext(), 32), ViewUtil.dpToPx(getContext(), 32));
                }
                UiUtils.measureExact(mSendStateIcon, UiUtils.dpToPx(20),
                        UiUtils.dpToPx(20));
            } else {
                // When user info is hidden and there is no state model, the content spans the
                // width minus the border on both sides; otherwise it uses the fixed maximum width.
                if (mStateModel == null) {
                    mContent.measure(MeasureSpec.makeMeasureSpec(widthSize - mAvatarToBorder * 2,
                            MeasureSpec.EXACTLY), 0);
                } else {
                    mContent.measure(MeasureSpec.makeMeasureSpec(mMaxContentWidth, MeasureSpec.EXACTLY), 0);
                }
                desireHeight += (mContent.getMeasuredHeight() + mContentPadding);
            }

            setMeasuredDimension(widthSize, desireHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            int y = mContentPadding;

            if (mContent == null) {
                return;
            }

            if (mUserInfoVisible) {
                // Incoming messages go on the left. The avatar sits at the border, then the name
                // and the level badge 4dp after it, then the content at a fixed 48dp left, below
                // the avatar row when there is one.
                if (!isRequest() && (mStateModel == null || !mStateModel.isGravityRight())) {
                    int left = mContentToLeft;
                    if (mHasAvatar){
                        UiUtils.layoutAt(mAvatar, mAvatarToBorder, y);
                        UiUtils.layoutAt(mNameView, mAvatar.getRight() + mAvatarToContent, y);
                        UiUtils.layoutAt(mLevelView, mNameView.getRight() + UiUtils.dpToPx(4), y);
                        y = mContentHasAvatarToTop;
                    }
                    UiUtils.layoutAt(mContent, left, y);
                    // The like view sits just right of the content, with its bottom aligned to the
                    // content's bottom; the send icon sits 8dp right of the content, centred on it
                    // vertically.
                    UiUtils.layoutAt(mCommendView, mContent.getRight(), mContent.getBottom() - mCommendSize);
                    UiUtils.alignVertically(mSendStateIcon, mContent, mContent.getRight() + UiUtils.dpToPx(8));
                } else {
                    // Own messages are mirrored: with a 1080px width, a 30px border and an 84px
                    // avatar, avatarLeft is 966. A 600px content with a 24px gap then starts at
                    // 342, even when the avatar itself is hidden.
                    int avatarLeft = getMeasuredWidth() - mAvatarToBorder - mAvatarSize;
                    if (mHasAvatar){
                        UiUtils.layoutAt(mAvatar, avatarLeft, y);
                        // Right to left: avatar, gap, level badge, 4dp, name.
                        int nickRight = avatarLeft - mLevelView.getMeasuredWidth() - mAvatarToContent;
                        UiUtils.layoutAt(mLevelView, nickRight, y);
                        int nickLeft = nickRight - (mNameView.getMeasuredWidth()+ UiUtils.dpToPx(4));
                        UiUtils.layoutAt(mNameView, nickLeft, y);
                        y = mContentHasAvatarToTop;
                    }
                    int cotentLeft = avatarLeft - (mContent.getMeasuredWidth() + mAvatarToContent);
                    UiUtils.layoutAt(mContent, cotentLeft, y);
                    UiUtils.layoutAt(mCommendView, mContent.getLeft() - mCommendSize, mContent.getBottom() - mCommendSize);
                    UiUtils.alignVertically(mSendStateIcon, mContent, mContent.getLeft() - mSendStateIcon.getMeasuredWidth() - UiUtils.dpToPx(8));
                }
                UiUtils.layoutAt(mCheckBoxMask, 0, 0);

                // The checkbox is right-aligned inside mPaddingX and centred vertically; a 314px
                // row with a 96px box puts its top at 109.
                int offsetX = (getMeasuredWidth() - mPaddingX - mCheckBoxSize);
                int offsetY = ((getMeasuredHeight() - mCheckBoxSize) / 2);
                int bgOffsetX = getMeasuredWidth() - mCheckBoxBg.getMeasuredWidth();
                UiUtils.layoutAt(mCheckBoxBg, bgOffsetX, 0);
                UiUtils.layoutAt(mCheckBox, offsetX, offsetY);

                if (mArrow != null && !isChatItem()) {
                    int arrowLeft = mContent.getRight();
                    // The arrow sits 4dp right of the content, centred on the content's height.
                    int arrowTop = mContent.getTop() + (mContent.getMeasuredHeight()-mArrow.getMeasuredHeight())/2;
                    ViewUtil.setPosition(mArrow, arrowLeft + UiUtils.dpToPx(4), arrowTop);
                }
            } else {
                // With user info hidden, the content is centred when there is no state model;
                // otherwise it sits at the border on its gravity side, top-aligned.
                if (mStateModel == null) {
                    UiUtils.centerIn(mContent, this);
                } else if (mStateModel.isGravityRight()) {
                    UiUtils.layoutAt(mContent, getMeasuredWidth() - mContent.getMeasuredWidth() - mAvatarToBorder, 0);
                } else {
                    UiUtils.layoutAt(mContent, mAvatarToBorder, 0);
                }
            }
        }
    }

    /**
     * Fixed square like button of side mCommendSize, holding an icon and a count text.
     */
    class CommendView extends ViewGroup{
        private ImageView iconView;
        private TextView countView;
        private boolean likeSent = false;
        private boolean alreadyLiked = false;
        public CommendView(Context context) {
            super(context);
            iconView = new ImageView(context);
            iconView.setImageResource(R.drawable.commend_icon_un);
            addView(iconView);

            countView = new TextView(context);
            countView.setTextSize(10);
            countView.setTextColor(0xFFA6A6A6);
            countView.setText("");
            addView(countView);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleLikeClick();
                }
            });
        }

        /**
         * Asks for login first; likeSent then lets each view instance act at most once, and the
         * statistics event is sent only when alreadyLiked is false.
         */
        private void handleLikeClick(){
            if (!UserManager.getInstance().isLoggedIn()) {
                UserManager.getInstance().showLogin();
                return;
            }
            if(likeSent){
                return;
            }
            likeSent = true;
            if(!alreadyLiked){
                StatisticsCenter.getInstance().onEvent(getContext(), "comment_like");
            }
        }

        /**
         * The size is fixed to the square; the children are measured unspecified at their natural
         * size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = mCommendSize;
            int height = mCommendSize;

            iconView.measure(0, 0);
            countView.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            // Both children are centred horizontally; with an empty count the icon sits at the
            // bottom, otherwise the icon is at the top and the count at the bottom. A 90px square
            // with a 60px icon gives iconLeft 15.
            int iconLeft = (mCommendSize - iconView.getMeasuredWidth()) / 2;
            if(countView.getText().toString().equals("")){
                int iconTop = (getMeasuredHeight() - iconView.getMeasuredHeight());
                UiUtils.layoutAt(iconView, iconLeft, iconTop);
            }else {
                UiUtils.layoutAt(iconView, iconLeft, 0);
            }

            int countLeft = (mCommendSize - countView.getMeasuredWidth())/2;
            int countTop = mCommendSize - countView.getMeasuredHeight();
            UiUtils.layoutAt(countView, countLeft, countTop);
        }
    }

    /**
     * Returns the message body view for the current model, or null to show nothing; setModel adds
     * it to the inner layout only if it is not already there.
     */
    public abstract ViewGroup getContent();

    public ArrayList<WaBaseRecycleItem> getItems(){
        return null;
    }

    public View getSideView(){
        return null;
    }

    /**
     * In check mode it shows the selection background and, except for notification and gift cards,
     * the mask and checkbox; it never hides them, which is left to the bridge's update codes. The
     * name is made white on every bind.
     */
    class ChatItemProxy implements ListActionListener {

        @Override
        public void onAction(ChatListModel model) {

            if (mListBridge.checkMode) {
                mCheckBoxBg.setVisibility(VISIBLE);
            }

            if (mListBridge.checkMode && !mType.equals("notification") && !mType.equals("gift")) {
                mCheckBoxMask.setVisibility(View.VISIBLE);
                mCheckBox.setVisibility(View.VISIBLE);
            }

            mNameView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Bridges flagged otherItem do nothing per bind.
     */
    class OtherItemProxy implements ListActionListener {

        @Override
        public void onAction(ChatListModel model) {

        }
    }

    /**
     * Lab bridges do nothing per bind.
     */
    class LabItemProxy implements ListActionListener {

        @Override public void onAction(ChatListModel model) {

        }
    }

    /**
     * sHash must be JSON object text; it becomes the "session" field next to the user's uid. bLi
     * chooses the post endpoint over the delete endpoint, and the asynchronous result is ignored.
     */
    protected void chatLike( String sHash , boolean bLi ) {

        JSONObject jsonChat = null;
        try {
            jsonChat = new JSONObject( sHash );
            String strUrl = "";
            if ( bLi ) {
                strUrl = "https://chatbot.api.example/like_center/user/session/like/post";
            } else {
                strUrl = "https://chatbot.api.example/like_center/user/session/like/del";
            }

            JSONObject object = new JSONObject();

            try {
                object.put("uid",UserManager.getInstance().getUserId());
                object.put("session", jsonChat);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.postJsonAsync(strUrl,object.toString(),new ResultCallback<String>() {
                @Override
                public void onResult(String s) {

                }
            });


        } catch (JSONException e) {
            // Invalid session JSON is only logged, and no request is sent.
            e.printStackTrace();
        }

    }
}
