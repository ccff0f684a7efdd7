package cn.fenbedex.talkmoment.home.user.ugc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.PopMenuItem;
import cn.fenbedex.corelib.core.ui.PopMenuView;
import cn.fenbedex.corelib.core.utils.AppUtils;
import cn.fenbedex.corelib.core.utils.IntMath;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.WaShortVideoActivity;
import cn.fenbedex.talkmoment.WaVideoSelectActivity;
import cn.fenbedex.talkmoment.activity.PublishView;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.activity.vote.WaVotePublishView;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.bar.VoiceRecordBar;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer;
import cn.fenbedex.talkmoment.framework.media.MediaUrlCache;
import cn.fenbedex.talkmoment.framework.media.PendingMedia;
import cn.fenbedex.talkmoment.framework.media.VideoPlayer;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.group.combination.NewsCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationTextBoardCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationActivityCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationActivityEditCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationVoteCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationVoteEditCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.PopupLayer;
import cn.fenbedex.talkmoment.widget.SheetDialog;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ConfirmDialog;
import unnamed.BusListener;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.EventCenter;
import unnamed.ItemInfo;
import unnamed.LoadingIndicatorView;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.MediaUploader;
import unnamed.RecordControlListener;
import unnamed.ShareManager;
import unnamed.ShortVideoCallback;
import unnamed.StatisticsCenter;
import unnamed.StatusBarUtil;
import unnamed.StringUtils;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaEditUGCView extends PopupLayer implements BusListener {
    /**
     * Sheet built by onBackPressed; kept in a field so its own item listener can dismiss it after
     * the choice is handled.
     */
    private SheetDialog saveDraftDialog;
    /**
     * Id taken from the "id" field of a clipboard, external-share or link-import reply;
     * VideoArea.bindSource uses it as the card id for media lookup when no recommendCard is set,
     * and 0 there skips the lookup.
     */
    private long draftId;
    /**
     * Image area that the next picker result goes to: onEvent adds the picked items here. It is
     * set by onToolSelected, the toolbar image icon and ImageArea.pickImages, and is null when
     * addImageArea refused because the image limit was reached.
     */
    private ImageArea pendingImageArea;
    private SelectFansGroupView fansGroupPicker;  // Fans group selector popup
    private View popupView;                 // Popup shown by showPopup
    /**
     * Only reported to after a successful activity entry in publish, always with the value 0.
     */
    private ResultCallback<Integer> resultCallback;
    /**
     * Submission state: submit proceeds only at 0 and sets 1, so repeated taps during a request
     * are ignored; replies set 2 on success or back to 0 on failure so the user can try again.
     */
    private int submitState;
    /**
     * When non-null the editor works as a comment box: submit passes the built body to this
     * callback and closes instead of publishing anything.
     */
    private ResultCallback<String> textCallback;
    /**
     * Post being edited or replied to; its cardId goes to postMultiLego and update, and VideoArea
     * uses it for media lookup. update refuses to run while it is null.
     */
    private RecommendCard recommendCard = null;
    /**
     * Passed to postMultiLego. Most input paths set it to 1, and TextArea.setText saves and
     * restores it so text set from code leaves it as it was.
     */
    private int contentType = 1;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the scroll view; compared with ACTION_UP
     * to tell a tap from a scroll.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    /**
     * When true, submit sends the body through update rather than publish.
     */
    private boolean editMode = false;       // Editing existing post
    /**
     * Set by setActivityModel and never cleared here; while true, publish sends an activity entry
     * instead of a group post.
     */
    private boolean activityMode = false;   // Participating in activity
    private WaActivityModel activityModel = null;
    /**
     * Writes the current non-final body as a draft for fansGroup. refreshSendState removes and
     * reposts it, so a burst of edits produces one save 100 ms after the last one.
     */
    private Runnable saveDraftRunnable = new Runnable() {
        @Override
        public void run() {
            UgcDraftStore.getInstance().saveDraft(fansGroup, getRawContent());
        }
    };
    /**
     * Set true when a publish or update reply arrives and cleared when a request starts or submit
     * finishes; canHandleBack returns it as the default answer and uses it to start the backing
     * window.
     */
    private boolean sent = false;
    /**
     * Once set, canHandleBack always lets back through.
     */
    private boolean saved = false;
    /**
     * Handed out by getUGCViewCallback so the hosting UI manager can ask it about back presses.
     */
    private BackPressHandler backCallback = new BackPressHandler();
    /**
     * Set for 5000 ms after a back that canHandleBack blocked or let through after a send; see
     * canHandleBack.
     */
    private boolean backing = false;
    /**
     * Body canHandleBack last compared against: "" for a new post, the message text when editing,
     * or whatever setOriginalText stored. canHandleBack overwrites it with the current body each
     * time it finds a difference.
     */
    private String originalText = "";
    /**
     * False only when the editor was created without a default group; onDetachedFromWindow resets
     * the status bar colour only while this is true.
     */
    private boolean autoSelectGroup = true;
    private FansGroup fansGroup;
    /**
     * 12 dp in pixels; LinkInputArea uses it for its text padding.
     */
    private int basePadding;

    // Top bar: title + send/draft buttons
    private TitleBar2 titleBar;
    /**
     * Starts hidden; onLayout still positions it 16 dp left of the draft button.
     */
    private ImageView permissionButton;     // Permission settings
    private ImageView draftButton;          // View drafts
    private ImageView sendButton;           // Send
    private TextView doneButton;            // Done button for fans group picker
    private ScrollView scrollView;          // Scrollable content area
    private LinearLayout contentLayout;     // Main content container

    // Content areas
    private LinearLayout areaLayout;        // Contains all content areas
    /**
     * Group selector below the content areas; its selection gates the send button, feeds publish
     * and its change listener recomputes send state.
     */
    private WaUGCSetter groupSetter;
    /**
     * One shared LayoutParams instance with 8 dp top and bottom margins, reused for most areas
     * added to areaLayout.
     */
    private LinearLayout.LayoutParams areaLayoutParams;

    // Bottom toolbar
    private ToolbarArea toolbar;
    /**
     * Full-screen loading indicator started and stopped by setExternalData around its link import.
     */
    private LoadingIndicatorView loadingView;
    /**
     * Clipboard tip above the toolbar; tapping it pastes once and removes it for the rest of this
     * editor's life.
     */
    private LinkTipView keyboardBar;
    private WaEditBoardBgThemeChooser bgThemeChooser;
    /**
     * Fed every size change of this view; when it reports its threshold crossed, the background
     * theme chooser is hidden.
     */
    private ThresholdChecker keyboardMonitor;

    /**
     * Builds the whole editor. Children are added in this order: title bar, the three title
     * buttons, done button, scroll view, toolbar, loading view, clipboard tip and theme chooser,
     * so later ones draw on top of earlier ones. Without a default group the current group is
     * looked up asynchronously and autoSelectGroup is cleared. The view registers itself with
     * EventCenter so picker results reach onEvent; onDetachedFromWindow unregisters it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public WaEditUGCView(Context ctx, final FansGroup defaultGroup) {
        super(ctx);

        if (defaultGroup == null) {
            autoSelectGroup = false;
            // The lookup may answer before groupSetter exists; refreshDefaultGroups checks for
            // that, and the call made right after groupSetter is built covers a group set this
            // early.
            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                @Override
                public void onResult(FansGroup group) {
                    if (group == null) {
                        return;
                    }
                    fansGroup = group;
                    refreshDefaultGroups();
                }
            });
        } else {
            fansGroup = defaultGroup;
        }
        // Called once per editor, before refreshSendState can schedule any draft save and before
        // any draft delete.
        UgcDraftStore.getInstance().resetCurrentDraftId();

        setBackgroundColor(Color.WHITE);

        basePadding = UiUtils.dpToPx(12);

        titleBar = new TitleBar2(ctx);
        titleBar.setTitlePaddingRight(UiUtils.dpToPxRounded(64));
        titleBar.setTitle("发布帖子");
        titleBar.setWhiteBackArrow(false);
        titleBar.getBackButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        addView(titleBar);

        final int imagePadding = UiUtils.dpToPx(5);

        permissionButton = new ImageView(getContext());
        permissionButton.setImageResource(R.drawable.ugc_permission);
        permissionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WaPermissionSettingView permissionSettingView = new WaPermissionSettingView(getContext());
                TalkUiManager.getInstance().showView(permissionSettingView);
            }
        });
        permissionButton.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        permissionButton.setVisibility(GONE);
        addView(permissionButton);

        draftButton = new ImageView(getContext());
        draftButton.setImageResource(R.drawable.ugc_draft);
        draftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops a second tap that comes too quickly, so only one draft list opens.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                WaDraftView draftView = new WaDraftView(getContext(), WaEditUGCView.this);
                TalkUiManager.getInstance().showView(draftView);
            }
        });
        draftButton.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        addView(draftButton);

        sendButton = new ImageView(getContext());
        sendButton.setImageResource(R.drawable.ugc_send_off);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                submit();
            }
        });
        // The send button starts disabled; only setSendCanclick, driven by refreshSendState,
        // enables it, and submit checks isEnabled again before doing anything.
        sendButton.setEnabled(false);
        sendButton.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        addView(sendButton);

        doneButton = new TextView(getContext());
        doneButton.setTextColor(0xff424242);
        doneButton.setTextSize(16);
        doneButton.setGravity(Gravity.CENTER);
        // Closes the group picker and brings back the send and draft buttons.
        doneButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideFansGroupPicker();
            }
        });
        doneButton.setVisibility(GONE);
        addView(doneButton);

        // ScrollView measures its child with an unbounded height; measuring the child again with
        // the incoming specs gives the content layout the scroll view's own height to work with.
        scrollView = new ScrollView(ctx) {
            @Override
            protected void onMeasure(int wSpec, int hSpec) {
                super.onMeasure(wSpec, hSpec);
                if (getChildCount() > 0) {
                    getChildAt(0).measure(wSpec, hSpec);
                }
            }
        };
        scrollView.setBackgroundColor(0xfff9f9f9);
        // A tap on the empty part of the content clears at most one empty image area and one empty
        // file area, then puts the caret at the end of the bottom-most text area and opens the
        // keyboard. Returning false in every branch leaves scrolling to the ScrollView.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Movement over 10 dp on either axis counts as a scroll. At density 2, a down
                    // at (100, 200) and an up at (105, 230) move 30 px vertically, more than 20
                    // px, so nothing is changed.
                    if (Math.abs(event.getRawX() - touchDownX) > UiUtils.dpToPx(10) || Math.abs(event.getRawY() - touchDownY) > UiUtils.dpToPx(10)) {
                        return false;
                    }
                    //  如果存在空的图片区域，删掉
                    for (int i = 0; i < areaLayout.getChildCount(); i++) {
                        // removeArea changes the child list and may add a text area, so the loop
                        // stops after the first removal instead of continuing with shifted
                        // indexes.
                        View aView = areaLayout.getChildAt(i);
                        if ((aView instanceof ImageArea) && ((ImageArea) aView).getImages().size() == 0) {
                            removeArea(aView);
                            break;
                        }
                    }

                    //  如果存在空的文件区域，删掉
                    for (int i = 0; i < areaLayout.getChildCount(); i++) {
                        View aView = areaLayout.getChildAt(i);
                        if ((aView instanceof FileArea) && ((FileArea) aView).getFiles().size() == 0) {
                            removeArea(aView);
                            break;
                        }
                    }
                    //  Focus last text area
                    for (int i = areaLayout.getChildCount() - 1; i >= 0; i--) {
                        // Walks from the bottom so the last text area gets the caret; if there is
                        // none, only the removals above take effect.
                        View aView = areaLayout.getChildAt(i);
                        if (aView instanceof TextArea) {
                            TextArea textArea = (TextArea) aView;
                            textArea.focusAtEnd();
                            ClickGuard.showKeyboard(textArea.editText);
                            toolbar.showTextLevel(textArea.getLevel());
                            return false;
                        }
                    }
                }
                return false;
            }
        });
        addView(scrollView);

        // contentLayout holds areaLayout first, with weight 1, and the group setter below it, so
        // the setter always follows the last content area.
        contentLayout = new UgcLimitedLinearLayout(ctx);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(0, 0, 0, UiUtils.dpToPx(8));
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        areaLayout = new LinearLayout(ctx);
        areaLayout.setOrientation(LinearLayout.VERTICAL);
        // 32 dp of padding is left under the last area.
        areaLayout.setPadding(0, 0, 0, UiUtils.dpToPx(32));
        contentLayout.addView(areaLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        groupSetter = new WaUGCSetter(getContext(), this);
        groupSetter.setOnGroupsChangedListener(new ErrorCallback() {
            @Override
            public void onError(Exception error) {
                refreshSendState();
            }
        });
        LinearLayout.LayoutParams setterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setterParams.leftMargin = UiUtils.dpToPxRounded(16);
        setterParams.rightMargin = UiUtils.dpToPxRounded(16);
        contentLayout.addView(groupSetter, setterParams);
        // Applies a default group passed to the constructor now that the setter exists; it also
        // covers a lookup that finished before the setter was built.
        refreshDefaultGroups();
        areaLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        areaLayoutParams.topMargin = UiUtils.dpToPx(8);
        areaLayoutParams.bottomMargin = UiUtils.dpToPx(8);
        // Only the first text area gets the placeholder hint and a 16 dp top margin; text areas
        // made later use the empty hint and areaLayoutParams or default params.
        LinearLayout.LayoutParams textAreaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textAreaParams.topMargin = UiUtils.dpToPx(16);
        areaLayout.addView(new TextArea(getContext(), "说点什么呢。。。"), textAreaParams);

        toolbar = new ToolbarArea(getContext());
        // Starts the toolbar in the medium text size state.
        toolbar.resetTextLevel();
        addView(toolbar);

        loadingView = new LoadingIndicatorView(getContext());
        loadingView.setVisibility(GONE);
        addView(loadingView);
        EventCenter.getInstance().addListener(this);

        keyboardBar = new LinkTipView(getContext());
        // Pastes through the toolbar, which hides the keyboard and resets the record icon, then
        // detaches the tip.
        keyboardBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbar.pasteClipboard();
                UiUtils.detachFromParent(keyboardBar);
            }
        });
        addView(keyboardBar);

        bgThemeChooser = new WaEditBoardBgThemeChooser(getContext());
        bgThemeChooser.hide();
        addView(bgThemeChooser);
        keyboardMonitor = new ThresholdChecker(getContext());
        refreshDefaultTitle();
    }

    /**
     * Prefills the editor from an existing card. Structured items are used when the message has
     * any; otherwise the message text is parsed as a raw body. originalText takes the message text
     * so canHandleBack treats the unchanged post as unedited. contentInfo must not be null because
     * its message is read straight away.
     */
    public WaEditUGCView(Context ctx, FansGroup sgm, RecommendCard contentInfo) {
        this(ctx, sgm);
        recommendCard = contentInfo;
        ChatMessage s = contentInfo.message;
        originalText = s.text;

        if (s.items != null && s.items.size() > 0) {
            addAreasFromData(s.items);
        } else {
            loadFromRaw(originalText);
        }
    }

    /**
     * Edit variant of the card constructor. The title is switched to the edit wording once the
     * group is known; without a group the title waits for the current-group lookup, and if the
     * lookup returns null the title stays as the default one.
     */
    public WaEditUGCView(Context ctx, FansGroup sgm, RecommendCard contentInfo, boolean isEdit) {
        this(ctx, sgm, contentInfo);
        if (isEdit) {
            editMode = true;
            if (fansGroup == null) {
                FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                    @Override
                    public void onResult(FansGroup group) {
                        if (group == null) {
                            return;
                        }
                        fansGroup = group;
                        refreshTitle();
                    }
                });
            } else {
                refreshTitle();
            }
        }
    }

    /**
     * Comment editor: no default group, so the current group is still looked up, but the group
     * setter and the more-tools icon are hidden and submit hands the body to callback.
     */
    public WaEditUGCView(Context ctx, final ResultCallback<String> callback) {
        this(ctx, (FansGroup) null);
        textCallback = callback;
        titleBar.setTitle("发评论");
        groupSetter.setVisibility(GONE);
        toolbar.moreIcon.setVisibility(GONE);
    }

    /**
     * Runs on every ACTION_DOWN before children see it. A voice record bar child is removed when
     * the touch falls outside its recordPanel bounds; only the first such bar is checked. The
     * tools panel is hidden when the touch is above the strip it occupies at the bottom: with a
     * view height of 2000 px and a panel height of 600 px, any y below 1400 hides it. The event is
     * always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            //  Remove the voice record bar when touching outside its panel
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if ((child instanceof VoiceRecordBar)) {
                    VoiceRecordBar recordBar = (VoiceRecordBar) child;
                    if (ev.getY() < recordBar.recordPanel.getTop() || ev.getY() > recordBar.recordPanel.getBottom() || ev.getX() < recordBar.recordPanel.getLeft() || ev.getX() > recordBar.recordPanel.getRight()) {
                        removeView(child);
                    }
                    break;
                }
            }
            //  Hide more tools panel when touching above it
            if (ToolsBoxPanel.getMoreToolHeight() > 0 && ev.getY() < getMeasuredHeight() - ToolsBoxPanel.getMoreToolHeight()) {
                ToolsBoxPanel.hide();
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Keeps the keyboard monitor fed with every size change; when it reports a trigger, the
     * background theme chooser is hidden.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        keyboardMonitor.update(w, h, oldw, oldh);
        if (keyboardMonitor.isTriggered()) {
            bgThemeChooser.hide();
        }
    }

    /**
     * Wraps fansGroup in a one-item list as the setter's default selection. It does nothing when
     * there is no group or while groupSetter has not been built yet.
     */
    private void refreshDefaultGroups() {
        if (fansGroup != null) {
            List<FansGroup> selectedGroups = new ArrayList<>();
            selectedGroups.add(fansGroup);
            if (groupSetter != null) {
                groupSetter.setDefaultGroups(selectedGroups);
            }
        }
    }

    /**
     * Edit-mode title: the group wording when a group is known, the moment wording otherwise.
     */
    private void refreshTitle() {
        if (fansGroup == null) {
            titleBar.setTitle("修改动态");
        } else {
            titleBar.setTitle("修改帖子");
        }
    }

    /**
     * Only the activity path in publish reports to this callback.
     */
    public void setCallback(ResultCallback<Integer> callback) {
        resultCallback = callback;
    }

    /**
     * Shows the group picker over the content area. The picker is built on first use and then
     * reused, so the callback and listeners given on the first call stay in effect for later
     * calls; each call reloads its selection from groupSetter. It is added as a child here and
     * detached by hideFansGroupPicker, so each show must follow a hide, because addView throws
     * while the picker still has a parent.
     */
    public void showFansGroupPicker(final ResultCallback<List<FansGroup>> callback) {
        if (fansGroupPicker == null) {
            fansGroupPicker = new SelectFansGroupView(getContext(), false, "", new ArgErrorCallback<FansGroup>() {
                @Override
                public void onError(Exception error, FansGroup group) {
                    setFansGroupModel(group);
                }
            }, new ErrorCallback() {
                @Override
                public void onError(Exception error) {
                }
            }, callback);
        }
        fansGroupPicker.setSelectedModels(groupSetter.getSelectedGroupModels());
        addView(fansGroupPicker);
        fansGroupPicker.setVisibility(VISIBLE);
        doneButton.setVisibility(VISIBLE);

        // The picker fades in over 200 ms while send and draft fade out; the buttons are hidden at
        // 180 ms, just before the fade ends.
        AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setDuration(200);
        fansGroupPicker.startAnimation(inAnimation);

        AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setDuration(200);
        sendButton.startAnimation(outAnimation);
        draftButton.startAnimation(outAnimation);

        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                UiUtils.hide(sendButton, draftButton);
            }
        }, 180);
        ClickGuard.hideKeyboard(fansGroupPicker);
    }

    /**
     * Reverses showFansGroupPicker: detaches the picker, shows the send and draft buttons, hides
     * the done button and fades the buttons in over 200 ms. It expects the picker to have been
     * built by an earlier show.
     */
    public void hideFansGroupPicker() {
        UiUtils.detachFromParent(fansGroupPicker);
        UiUtils.show(draftButton, sendButton);
        UiUtils.hide(doneButton);

        AlphaAnimation sendAn = new AlphaAnimation(0, 1);
        sendAn.setDuration(200);
        draftButton.startAnimation(sendAn);
        sendButton.startAnimation(sendAn);

        AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setDuration(200);
        fansGroupPicker.startAnimation(outAnimation);
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                fansGroupPicker.setVisibility(GONE);
            }
        }, 180);
    }


    /**
     * Shows popup just under anchor; one popup at a time.
     */
    public void showPopup(View popup, View anchor) {
        // The popup's top-left corner is the anchor's bottom-left corner on screen: an anchor at
        // (40, 300) with height 50 is shown at (40, 350). popupView records it so hidePopup and
        // dismissPopup know it is open.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        popupView = popup;
        TalkUiManager.getInstance().showPopupAt(popup, new Point(location[0], location[1] + anchor.getHeight()));
    }

    /**
     * Clears the record before dismissing, and does nothing when no popup was recorded, so
     * repeated calls dismiss at most once.
     */
    public void hidePopup() {
        if (popupView != null) {
            popupView = null;
            TalkUiManager.getInstance().dismissPopup();
        }
    }

    /**
     * Hides the popup only if it is the one shown.
     */
    public void dismissPopup(View popup) {
        // Ignores requests for a popup other than the recorded one, so a stale view cannot close a
        // newer popup.
        if (popup != null && popup == popupView) {
            hidePopup();
        }
    }

    /**
     * Applies a group chosen in the picker. null falls back to the current group. An id starting
     * with "activity" is an activity: the digits after that 8-character prefix become the activity
     * id, so "activity42" gives 42, and a non-numeric suffix throws NumberFormatException. Any
     * other group becomes the post's group and the title is refreshed.
     */
    public void setFansGroupModel(FansGroup model) {
        if (model == null) {
            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                @Override
                public void onResult(FansGroup group) {
                    if (group == null) {
                        return;
                    }
                    fansGroup = group;
                    refreshDefaultTitle();
                }
            });
        } else if (model.groupId.startsWith("activity")) {
            WaActivityModel am = new WaActivityModel();
            am.mId = Integer.parseInt(model.groupId.substring(8));
            am.mContent = model.name;
            setActivityModel(am);

        } else {
            fansGroup = model;
            refreshDefaultTitle();
        }
    }

    /**
     * Switches the editor into activity mode: fansGroup becomes a synthetic group with id
     * "activity" plus the activity id, the same form setFansGroupModel parses, the title names the
     * activity and the group setter is hidden.
     */
    public void setActivityModel(WaActivityModel am) {
        activityMode = true;
        activityModel = am;
        FansGroup group = new FansGroup();
        group.groupId = "activity" + activityModel.mId;
        group.name = activityModel.mContent;
        fansGroup = group;
        titleBar.setTitle("参加活动：" + am.mContent);
        groupSetter.setVisibility(GONE);
    }

    /**
     * Only switches to the comment title and hides the group setter; recommendCard is not changed
     * here.
     */
    public void setRecommendModel(RecommendCard contentInfo) {
        titleBar.setTitle("发评论");
        groupSetter.setVisibility(GONE);
    }

    /**
     * Title for a new post: the moment wording without a group, the post wording with one.
     */
    public void refreshDefaultTitle() {
        if (fansGroup == null) {
            titleBar.setTitle("发布动态");
        } else {
            titleBar.setTitle("发布帖子");
        }
    }

    /**
     * Runs a tool picked from a tool panel by name; tool must not be null and unknown names do
     * nothing. The image, link, video, face, import and file tools go through the toolbar's
     * inserters. The text, tools_box and colored_card tools act 500 ms later. "text" focuses the
     * last area only when it is a text area, and getLastArea creates one first if the list is
     * empty.
     */
    public void onToolSelected(String tool) {
        if (tool.equals("image")) {
            contentType = 1;
            ImageArea imageArea = toolbar.addImageArea();
            pendingImageArea = imageArea;
            if (imageArea != null) {
                imageArea.pickImages();
            }
        } else if (tool.equals("face")) {
            toolbar.showFace();
        } else if (tool.equals("import")) {
            toolbar.pasteClipboard();
        } else if (tool.equals("link")) {
            toolbar.addLinkArea();
        } else if (tool.equals("video")) {
            toolbar.addVideoFromPicker();
        } else if (tool.equals("text")) {
            final View last = getLastArea();
            if (last instanceof TextArea) {
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        ((TextArea) last).focusAtEnd();
                        ClickGuard.showKeyboard(((TextArea) last).editText);
                    }
                }, 500);
            }
        } else if (tool.equals("draft")) {
            draftButton.performClick();
        } else if (tool.equals("activity_edit")) {
            toolbar.showActivityEditor();
        } else if ("vote_edit".equals(tool)) {
            toolbar.showVoteEditor();
        } else if ("voice".equals(tool)) {
            toolbar.startRecording();
        } else if ("tools_box".equals(tool)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToolsBoxPanel.show(getContext(), WaEditUGCView.this);
                }
            }, 500);
        } else if ("colored_card".equals(tool)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    insertThemeArea();
                }
            }, 500);
        } else if ("file".equals(tool)) {
            contentType = 1;
            FileArea fileArea = toolbar.addFileArea();
            if (fileArea != null) {
                fileArea.pickFile();
            }
        }
    }

    /**
     * Gives the hosting UI manager the back handler tied to this editor.
     */
    public BackPressHandler getUGCViewCallback() {
        return backCallback;
    }

    /**
     * Leaves the editor. An empty body closes at once. Otherwise a sheet offers two actions:
     * position 1 deletes the current draft, while position 0 does nothing extra and relies on the
     * saves saveDraftRunnable has already made. Either way the sheet closes and, 200 ms later,
     * saved is set so canHandleBack lets the closing back through, and the editor is dismissed.
     */
    public void onBackPressed() {
        TalkUiManager.getInstance().hideKeyboard();
        if (MessageUtils.hasNoText(getRawContent())) {
            sent = false;
            TalkUiManager.getInstance().dismissCurrent();
            return;
        }
        sent = false;
        List<String> itemList = new ArrayList<>();
        itemList.add("保存草稿");
        itemList.add("删除草稿");
        saveDraftDialog = new SheetDialog.SheetBuilder()
                .setTitle("是否保存草稿吗？")
                .setItems(itemList)
                .setCancelable(true)
                .setItemListener(new SheetDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(String item, int position, int id) {
                        if (position == 1) {
                            UgcDraftStore.getInstance().deleteCurrentDraft();
                        }
                        saveDraftDialog.dismiss();
                        TalkUiManager.getInstance().postDelayed(new BaseTask() {
                            @Override
                            public void execute() {
                                saved = true;
                                TalkUiManager.getInstance().dismissCurrent();
                            }
                        }, 200);
                    }
                }).build(getContext());
        saveDraftDialog.show();
    }

    public void pasteFromClipboard() {
        StatisticsCenter.getInstance().onEvent(getContext(), "addtimeline_link");
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            //  Check HTML content first
            String text = clipboard.getPrimaryClip().getItemAt(0).getHtmlText();
            // Read before the HTML check, so an item without plain text throws here and ends in
            // the catch below.
            String rawText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            if (text != null && !text.isEmpty()) {
                TalkUiManager.getInstance().showProgress();
                FansGroupManager.getInstance().shareText(text, new ArgErrorCallback<JSONObject>() {
                    @Override
                    public void onError(Exception error, final JSONObject reply) {
                        // Reply handling is posted as a task, so the progress indicator is hidden
                        // and the areas are built on that posted run.
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                TalkUiManager.getInstance().hideProgress();
                                if (reply != null) {
                                    String s = reply.optString("R");
                                    draftId = reply.optLong("id");
                                    loadFromRaw(s);
                                }
                            }
                        });
                    }
                });
                // The clipboard is emptied once the request is sent; a later paste then finds
                // nothing to import and opens the manual link dialog instead.
                clipboard.setText("");
                return;
            }
            if (rawText.contains("http")) {
                TalkUiManager.getInstance().showProgress();
                String link = rawText.substring(rawText.indexOf("http"));
                Logger2.info("ugc: showlinkview: " + link);
                FansGroupManager.getInstance().shareThirdParty(link, new ArgErrorCallback<JSONObject>() {
                    @Override
                    public void onError(Exception error, final JSONObject reply) {
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                TalkUiManager.getInstance().hideProgress();
                                if (reply != null) {
                                    String s = reply.optString("R");
                                    draftId = reply.optLong("id");
                                    loadFromRaw(s);
                                }
                            }
                        });
                    }
                });
                clipboard.setText("");
                return;
            }
        } catch (Exception e) {
        }

        // Manual entry dialog; its input gets focus and the keyboard 500 ms after it is shown.
        final LinkInputArea area = new LinkInputArea(getContext());
        TalkUiManager.getInstance().showViewWithListener(area, new ActionCallbacks.ActionCallback());
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                area.focusInput();
            }
        }, 500);
    }

    private void refreshSendState() {
        ArrayList<TextArea> textAreas = new ArrayList<>();
        boolean canSend = false;
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View child = areaLayout.getChildAt(i);
            if (child instanceof TextArea) {
                TextArea textArea = (TextArea) child;
                textAreas.add(textArea);
                if (!StringUtils.isNotEmpty(textArea.getText())) {
                    continue;
                }
            } else if (child instanceof WaEditBoardArea) {
                if (!StringUtils.isNotEmpty(((WaEditBoardArea) child).getRawData())) {
                    continue;
                }
            } else if (child instanceof ImageArea) {
                ImageArea imageArea = (ImageArea) child;
                // Nothing can be sent while an image is still uploading
                if (imageArea.hasUploading()) {
                    // An uploading image anywhere disables send and ends the scan, even if an
                    // earlier area already qualified.
                    canSend = false;
                    break;
                }
                if (!imageArea.allUploaded()) {
                    continue;
                }
            } else if (child instanceof FileArea) {
                if (!((FileArea) child).allUploaded()) {
                    continue;
                }
            } else if (child instanceof LinkArea) {
                if (!StringUtils.isNotEmpty(((LinkArea) child).getUrl())) {
                    continue;
                }
            } else if (child instanceof VideoArea) {
                if (!StringUtils.isNotEmpty(((VideoArea) child).toRawData())) {
                    continue;
                }
            } else if (child instanceof TodoArea) {
                if (!StringUtils.isNotEmpty(((TodoArea) child).toRawData())) {
                    continue;
                }
            } else if (!(child instanceof WaActivityEditArea) && !(child instanceof WaActivityArea)
                    && !(child instanceof WaVoteEditArea) && !(child instanceof WaVoteArea)
                    && !(child instanceof AudioArea)) {
                continue;
            }
            canSend = true;
        }
        // No selected group disables send whatever the areas hold.
        if (groupSetter.getSelectedGroups() == null || groupSetter.getSelectedGroups().isEmpty()) {
            canSend = false;
        }
        // With a single empty text area left, the placeholder hint comes back, since text areas
        // created later start with an empty hint.
        if (textAreas.size() == 1) {
            TextArea textArea = textAreas.get(0);
            if (StringUtils.isEmpty(textArea.getText())) {
                textArea.editText.setHint("说点什么呢。。。");
            }
        }
        setSendCanclick(canSend);
        // Removing before posting collapses rapid calls into one draft save 100 ms after the last
        // one.
        removeCallbacks(saveDraftRunnable);
        postDelayed(saveDraftRunnable, 100);
    }

    /**
     * Switches icon and enabled state together so the picture always matches whether a tap will
     * submit.
     */
    private void setSendCanclick(boolean canClick) {
        if (canClick) {
            sendButton.setImageResource(R.drawable.ugc_send_on);
            sendButton.setEnabled(true);
        } else {
            sendButton.setImageResource(R.drawable.ugc_send_off);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Parses a raw body with MessageUtils.parseAndMergeNews, wraps each payload in a ChatItemModel
     * and appends the matching areas; existing areas are kept.
     */
    public void loadFromRaw(String text) {
        ArrayList<ChatPayload> payloads = MessageUtils.parseAndMergeNews(text);
        final ArrayList<ChatItem> items = new ArrayList<ChatItem>();
        for (ChatPayload payload : payloads) {
            items.add(new ChatItemModel(payload));
        }
        addAreasFromData(items);
    }

    /**
     * Appends one area per item, picked by its type string; unknown types are skipped. Cards are
     * added through the toolbar inserters, which place a card and then append an empty text area,
     * so getLastActiveArea, skipping trailing empty text, usually finds the new card. An inserter
     * can place the card after a focused text area instead, or refuse because of a limit, so each
     * card is only filled after an instanceof check.
     */
    public void addAreasFromData(ArrayList<? extends ChatItem> items) {
        for (int j = 0; j < items.size(); j++) {
            ChatItem item = items.get(j);
            if (item.getType().equals("text")) {
                String data = item.getData();
                String size = "M";
                Logger2.info("ugc: ugc text data : " + data);
                // Text data is either plain text or the JSON that TextArea.getRawString writes.
                // '{"text":"hi","size":"L"}' gives text "hi" at size L; plain "hello" keeps size
                // M; malformed JSON leaves empty text.
                if (TextUtils2.isJson(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        data = jsonObject.optString("text");
                        size = jsonObject.optString("size");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = "";
                    }
                }
                // A JSON text without a size key gives "" here, which falls back to M.
                if (size.equals("")) {
                    size = "M";
                }
                View last = getLastArea();
                // Text goes into the last area when it is an empty text area; otherwise a new text
                // area is appended, so consecutive texts land in separate areas.
                if (!(last instanceof TextArea) || StringUtils.isNotEmpty(((TextArea) last).getText())) {
                    last = new TextArea(getContext());
                    areaLayout.addView(last);
                }
                TextArea textArea = (TextArea) last;
                textArea.setText(data);
                textArea.setLevel(size);
            } else if (item.getType().equals("text_board")) {
                try {
                    addBoardArea(new JSONObject(item.getData()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (item.getType().equals("image") || item.getType().equals("multi_image")) {
                // Image data is read with ChatImageListModel; addImageArea returns null at the
                // image limit, and then the images are dropped.
                ChatImageListModel lm = new ChatImageListModel(item.getData());
                ArrayList<String> urls = new ArrayList<>();
                for (int i = 0; i < lm.getCount(); i++) {
                    urls.add(lm.getSrc(i, true));
                }
                ImageArea imageArea = toolbar.addImageArea();
                if (imageArea != null) {
                    imageArea.addUrls(urls);
                }
            } else if (item.getType().equals("news")) {
                String data = item.getData();
                // applyLink goes to the last active area when that is a LinkArea.
                toolbar.addLinkArea();
                View linkView = getLastActiveArea();
                if ((linkView instanceof LinkArea)) {
                    ((LinkArea) linkView).applyLink(data);
                }
            } else if (item.getType().equals("video")) {
                String data = item.getData();
                // addVideoArea refuses a second video, in which case the last active area is
                // something else and the data is not applied.
                toolbar.addVideoArea();
                View videoView = getLastActiveArea();
                if ((videoView instanceof VideoArea)) {
                    ((VideoArea) videoView).applyRawData(data);
                }
            } else if ("activity_edit".equals(item.getType())) {
                toolbar.addActivityEditArea();
                View lastActive = getLastActiveArea();
                if ((lastActive instanceof WaActivityEditArea)) {
                    // Edit cards get their model through bindActivityModel, which wraps it the way
                    // the card's setModel expects.
                    bindActivityModel((WaActivityModel) item.getDataModel(), (WaActivityEditArea) lastActive);
                }
            } else if ("activity".equals(item.getType())) {
                toolbar.addActivityArea();
                View lastActive = getLastActiveArea();
                if ((lastActive instanceof WaActivityArea)) {
                    ChatListModel chatListModel = new ChatListModel(item);
                    ((WaActivityArea) lastActive).setModel(chatListModel);
                }
            } else if ("vote_edit".equals(item.getType())) {
                toolbar.addVoteEditArea();
                View lastActive = getLastActiveArea();
                if ((lastActive instanceof WaVoteEditArea)) {
                    bindVoteModel((WaVoteModel) item.getDataModel(), (WaVoteEditArea) lastActive);
                }
            } else if ("vote".equals(item.getType())) {
                toolbar.addVoteArea();
                View lastActive = getLastActiveArea();
                if ((lastActive instanceof WaVoteArea)) {
                    ChatListModel chatListModel = new ChatListModel(item);
                    ((WaVoteArea) lastActive).setModel(chatListModel);
                }
            } else if ("audio".equals(item.getType())) {
                toolbar.addAudioArea();
                View tmp = getLastActiveArea();
                if ((tmp instanceof AudioArea)) {
                    ((AudioArea) tmp).setAudio((ChatCardModel) item.getDataModel());
                }
            } else if ("todo".equals(item.getType())) {
                WaTodoListView.WaTodoListModel model = WaTodoListApi.parseTodoList(item.getData());
                if (item.getDataModel() != null && item.getDataModel() instanceof WaTodoListView.WaTodoListModel) {
                    model = (WaTodoListView.WaTodoListModel) item.getDataModel();
                }
                TodoArea tmp = insertTodoArea();
                if (tmp != null) {
                    tmp.setModel(model);
                }
            } else if ("file".equals(item.getType())) {
                // File items use the same list format as images and become already-uploaded
                // entries through addPaths.
                ChatImageListModel lm = new ChatImageListModel(item.getData());
                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < lm.getCount(); i++) {
                    paths.add(lm.getSrc(i, true));
                }
                FileArea fileArea = toolbar.addFileArea();
                if (fileArea != null) {
                    fileArea.addPaths(paths);
                }
            }
        }
        areaLayout.requestLayout();
        // Send state is recomputed once, 500 ms after all areas are built, instead of once per
        // item.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                refreshSendState();
            }
        }, 500);
    }

    /**
     * Sets the body that canHandleBack compares against the current content.
     */
    public void setOriginalText(String text) {
        originalText = text;
    }

    /**
     * Non-final body: activity and vote edit cards keep their edit flag. Drafts, back checks and
     * the clipboard tip all use this form.
     */
    private String getRawContent() {
        return buildRawContent(false);
    }

    /**
     * Joins each area's serialized piece with "||" in screen order. Empty pieces are skipped, but
     * a text area serializes to JSON even with no text, so trailing empty text areas are dropped
     * first; empty text areas between other areas still appear. Three areas (text "hi", an image
     * with url u, empty text) give the text JSON, "||", then {"src": "u"}. isFinal makes activity
     * and vote edit cards serialize with the edit flag cleared.
     */
    private String buildRawContent(boolean isFinal) {
        ArrayList<View> contentAreas = new ArrayList<>();
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            contentAreas.add(areaLayout.getChildAt(i));
        }
        if (contentAreas.isEmpty()) {
            return "";
        }

        // Drop trailing empty text areas
        View lastArea = contentAreas.get(contentAreas.size() - 1);
        // Stops when the list runs out, so a body of only empty text areas yields "".
        while (lastArea instanceof TextArea) {
            if (((TextArea) lastArea).getText().equals("")) {
                contentAreas.remove(lastArea);
                if (contentAreas.size() <= 0) break;
                lastArea = contentAreas.get(contentAreas.size() - 1);
            } else {
                break;
            }
        }

        String raw = "";
        for (int i = 0; i < contentAreas.size(); i++) {
            View child = contentAreas.get(i);
            if ((child instanceof TextArea)) {
                TextArea textArea = (TextArea) child;
                String text = textArea.getRawString();
                if (StringUtils.isNotEmpty(text)) {
                    raw += text;
                    raw += "||";
                }
            } else if ((child instanceof WaEditBoardArea)) {
                WaEditBoardArea textArea = (WaEditBoardArea) child;
                String text = textArea.getRawData();
                if (StringUtils.isNotEmpty(text)) {
                    raw += text;
                    raw += "||";
                    // Every build that includes a non-empty board, drafts and back checks
                    // included, also stores that board's theme id as the last used theme.
                    textArea.saveLastStatus();
                }
            } else if ((child instanceof ImageArea)) {
                ImageArea imageArea = (ImageArea) child;
                String item = imageArea.serialize();
                if (StringUtils.isNotEmpty(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof LinkArea)) {
                LinkArea linkArea = (LinkArea) child;
                String item = linkArea.getUrl();
                if (StringUtils.isNotEmpty(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof VideoArea)) {
                VideoArea videoArea = (VideoArea) child;
                String item = videoArea.toRawData();
                if (StringUtils.isNotEmpty(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof AudioArea)) {
                AudioArea audioArea = (AudioArea) child;
                String item = audioArea.toRawData();
                if (!StringUtils.isBlank(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof WaActivityEditArea)) {
                WaActivityEditArea activityEditArea = (WaActivityEditArea) child;
                String item = activityEditArea.getRawData(isFinal);
                if (!StringUtils.isBlank(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof WaActivityArea)) {
                WaActivityArea activityArea = (WaActivityArea) child;
                String item = activityArea.getRawData();
                if (!StringUtils.isBlank(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof WaVoteEditArea)) {
                WaVoteEditArea voteEditArea = (WaVoteEditArea) child;
                String item = voteEditArea.getRawData(isFinal);
                if (!StringUtils.isBlank(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof WaVoteArea)) {
                WaVoteArea voteArea = (WaVoteArea) child;
                String item = voteArea.getRawData();
                if (!StringUtils.isBlank(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof TodoArea)) {
                TodoArea area = (TodoArea) child;
                String item = area.toRawData();
                if (!StringUtils.isBlank(item)) {
                    raw += item;
                    raw += "||";
                }
            } else if ((child instanceof FileArea)) {
                FileArea fileArea = (FileArea) child;
                String item = fileArea.serialize();
                if (StringUtils.isNotEmpty(item)) {
                    raw += item;
                    raw += "||";
                }
            }
        }
        // Each piece is followed by "||", so the last separator is cut off.
        return raw.endsWith("||") ? raw.substring(0, raw.length() - 2) : raw;
    }

    private void submit() {
        if (!sendButton.isEnabled()) {
            return;
        }
        if (submitState != 0) {
            return;
        }
        submitState = 1;
        StatisticsCenter.getInstance().onEvent(getContext(), "addtimeline_submit");
        ClickGuard.hideKeyboard(this);
        TalkUiManager.getInstance().showProgress();
        saveTodoLists(new ErrorCallback() {
            @Override
            public void onError(Exception error) {
                if (error != null) {
                    TalkUiManager.getInstance().hideProgress();
                    TalkUiManager.getInstance().showRedToast("发帖失败");
                    submitState = 0;
                    return;
                }
                String raw = buildRawContent(true);
                Logger2.info("ugc: generate R:" + raw);
                if (textCallback == null) {
                    if (editMode) {
                        update(raw, fansGroup == null ? null : fansGroup.groupId);
                    } else {
                        List<String> selectedGroups = groupSetter.getSelectedGroups();
                        publish(raw, selectedGroups);
                    }
                } else {
                    textCallback.onResult(raw);
                    // In comment mode the editor closes right after handing over the body, and
                    // submitState stays at 1.
                    TalkUiManager.getInstance().dismissCurrent();
                }
                // These are set as soon as the request is dispatched, before any reply arrives.
                // saved makes canHandleBack let back through.
                sent = false;
                // saved lets the next back through even if the request later fails.
                saved = true;
            }
        });
    }

    public void saveTodoLists(final ErrorCallback callback) {
        ArrayList<TodoArea> todoAreas = new ArrayList<>();
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View child = areaLayout.getChildAt(i);
            if (child instanceof TodoArea) {
                todoAreas.add((TodoArea) child);
            }
        }
        if (todoAreas.size() <= 0) {
            callback.onError(null);
            return;
        }
        ClickGuard.runSequentially(new ClickGuard.AsyncStep() {
            @Override
            public void run(Object item, ErrorCallback next, int index) {
                ((TodoArea) item).save(next);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        }, todoAreas);
    }

    /**
     * Sends a new post. With groups, activity mode sends an entry to the activity's group and id,
     * and otherwise a multi-group post carries the content type, the card id (-1 without
     * recommendCard) and the setter's visibility, location and sync options. Without groups the
     * body goes out as a moment. Success closes the editor and sets submitState to 2; failure sets
     * it back to 0 and keeps the editor open.
     */
    private void publish(String raw, List<String> groups) {
        Logger2.debug("ugc: r:" + raw);
        if (groups != null && !groups.isEmpty()) {
            if (activityMode) {
                sent = false;
                TalkUiManager.getInstance().showProgress();
                // Success closes the editor and reports 0 to resultCallback.
                FansGroupManager.getInstance().attendActivity(activityModel.mGroup, activityModel.mId, raw, new ArgErrorCallback<Boolean>() {
                    @Override
                    public void onError(Exception error, Boolean success) {
                        TalkUiManager.getInstance().hideProgress();
                        if (success) {
                            TalkUiManager.getInstance().dismissCurrent();
                            if (resultCallback != null) {
                                resultCallback.onResult(0);
                            }
                            submitState = 2;
                        } else {
                            submitState = 0;
                        }
                    }
                });
            } else {
                long cardId = recommendCard != null ? recommendCard.cardId : -1L;
                sent = false;
                TalkUiManager.getInstance().showProgress();
                FansGroupManager.getInstance().postMultiLego(raw, groups, contentType, cardId, groupSetter.getSquareVisibility(),
                        groupSetter.getLocation(), groupSetter.isSyncToLocation(), new ArgErrorCallback<JSONObject>() {
                    @Override
                    public void onError(Exception error, JSONObject reply) {
                        // Posts are refreshed and the draft deleted on every reply. Only the reply
                        // decides whether the view closes and what submitState becomes.
                        FansGroupManager.getInstance().refreshSession();
                        // The draft is deleted on every reply, failed ones included.
                        UgcDraftStore.getInstance().deleteCurrentDraft();
                        TalkUiManager.getInstance().hideProgress();
                        sent = true;
                        // A null reply means failure: submitState goes back to 0 and the view
                        // stays open.
                        if (reply != null) {
                            TalkUiManager.getInstance().dismissCurrent();
                            submitState = 2;
                        } else {
                            submitState = 0;
                        }
                    }
                });
            }
        } else {
            sent = false;
            TalkUiManager.getInstance().showProgress();
            FansGroupManager.getInstance().postMoment(raw, new ArgErrorCallback<JSONObject>() {
                @Override
                public void onError(Exception error, JSONObject reply) {
                    UgcDraftStore.getInstance().deleteCurrentDraft();
                    TalkUiManager.getInstance().hideProgress();
                    sent = true;
                    if (reply != null) {
                        TalkUiManager.getInstance().dismissCurrent();
                        submitState = 2;
                    } else {
                        submitState = 0;
                    }
                }
            });
        }
    }

    /**
     * Sends an edited post. Without recommendCard a toast is shown and submitState goes back to 0.
     * A group id updates the group post, no group id updates the moment; both use recommendCard's
     * card id.
     */
    private void update(String raw, String groupId) {
        if (recommendCard == null) {
            TalkUiManager.getInstance().showRedToast("好像不能修改这个帖子");
            submitState = 0;
            return;
        }
        long cardId = recommendCard.cardId;
        if (groupId != null) {
            sent = false;
            TalkUiManager.getInstance().showProgress();
            FansGroupManager.getInstance().updateLego(raw, groupId, cardId, new ArgErrorCallback<Boolean>() {
                @Override
                public void onError(Exception error, Boolean success) {
                    TalkUiManager.getInstance().hideProgress();
                    // A successful reply sets submitState to 2 and a failed one sets it back to 0.
                    // The view is not closed here.
                    submitState = Boolean.TRUE.equals(success) ? 2 : 0;
                    sent = true;
                }
            });
        } else {
            sent = false;
            TalkUiManager.getInstance().showProgress();
            FansGroupManager.getInstance().updateMoment(raw, cardId, new ArgErrorCallback<Boolean>() {
                @Override
                public void onError(Exception error, Boolean success) {
                    TalkUiManager.getInstance().hideProgress();
                    // Same rule as the group branch: 2 on success, 0 otherwise, and the editor
                    // stays open.
                    submitState = Boolean.TRUE.equals(success) ? 2 : 0;
                    sent = true;
                }
            });
        }
    }

    /**
     * Returns the lowest non-empty text from a text area or board, scanning upward, or "" when
     * none has text; showFace filters faces with it.
     */
    public String getUGCText() {
        for (int i = areaLayout.getChildCount() - 1; i >= 0; i--) {
            View view = areaLayout.getChildAt(i);
            if (view instanceof TextArea) {
                String content = ((TextArea) view).getText();
                if (StringUtils.isNotEmpty(content)) {
                    return content;
                }
            } else if (view instanceof WaEditBoardArea) {
                String content = ((WaEditBoardArea) view).getText();
                if (StringUtils.isNotEmpty(content)) {
                    return content;
                }
            }
        }
        return "";
    }

    /**
     * Counts video areas; addVideoArea and addVideoFromPicker allow at most one.
     */
    public int getVideoCount() {
        int count = 0;
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            if (areaLayout.getChildAt(i) instanceof VideoArea) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts audio areas; addAudioArea allows at most one.
     */
    public int getAudioCount() {
        int count = 0;
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            if (areaLayout.getChildAt(i) instanceof AudioArea) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses Class.isInstance, so subclasses of areaClass are counted too.
     */
    public int countAreasOf(Class areaClass) {
        int count = 0;
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            if (areaClass.isInstance(areaLayout.getChildAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts images across all image areas in areaLayout; an image area that has not been attached
     * yet is not included, which ImageArea.addImage accounts for.
     */
    public int getImageCount() {
        int count = 0;
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View view = areaLayout.getChildAt(i);
            if (view instanceof ImageArea) {
                count += ((ImageArea) view).getImages().size();
            }
        }
        return count;
    }

    /**
     * Counts files across all attached file areas; the file inserters allow at most 10.
     */
    public int getFileCount() {
        int count = 0;
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View view = areaLayout.getChildAt(i);
            if (view instanceof FileArea) {
                count += ((FileArea) view).getFiles().size();
            }
        }
        return count;
    }

    /**
     * Scans upward past empty text areas and returns the first other area or non-empty text area,
     * or null when only empty text areas remain. Areas [image, text "a", empty text] give text
     * "a"; [text "a", image, empty text] give the image.
     */
    public View getLastActiveArea() {
        for (int i = areaLayout.getChildCount() - 1; i >= 0; i--) {
            View area = areaLayout.getChildAt(i);
            if (!(area instanceof TextArea)) {
                return area;
            }
            if (StringUtils.isNotEmpty(((TextArea) area).getText())) {
                return area;
            }
        }
        return null;
    }

    /**
     * Never returns null: an empty list first gets a new text area, so callers may add an area as
     * a side effect.
     */
    public View getLastArea() {
        if (areaLayout.getChildCount() == 0) {
            TextArea area = new TextArea(getContext());
            areaLayout.addView(area, areaLayoutParams);
            return area;
        }
        return areaLayout.getChildAt(areaLayout.getChildCount() - 1);
    }

    public View getLastEditBoardArea() {
        for (int i = areaLayout.getChildCount() - 1; i >= 0; i--) {
            View view = areaLayout.getChildAt(i);
            if ((view instanceof WaEditBoardArea)) {
                return view;
            }
        }
        return null;
    }

    public View getLastAudioArea() {
        for (int i = areaLayout.getChildCount() - 1; i >= 0; i--) {
            View view = areaLayout.getChildAt(i);
            if ((view instanceof AudioArea)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Returns the last text area even when it is empty, or null when there is none.
     */
    public View getLastEditArea() {
        for (int i = areaLayout.getChildCount() - 1; i >= 0; i--) {
            View view = areaLayout.getChildAt(i);
            if ((view instanceof TextArea)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Removes every area; the next getLastArea call will add a fresh text area.
     */
    public void clearAreas() {
        areaLayout.removeAllViews();
    }

    /**
     * Removes an area and restores a usable caret. getLastArea recreates a text area if the list
     * became empty. When the last area is text, the toolbar shows its size, the placeholder hint
     * returns if it is the only area, and it takes focus; otherwise the record icons are reset.
     * Send state is always recomputed.
     */
    public void removeArea(View area) {
        areaLayout.removeView(area);
        View last = getLastArea();
        if ((last instanceof TextArea)) {
            TextArea textArea = (TextArea) last;
            toolbar.showTextLevel(textArea.getLevel());
            if (areaLayout.getChildCount() == 1) {
                textArea.editText.setHint("说点什么呢。。。");
            }
            textArea.editText.requestFocus();
        } else {
            toolbar.resetRecordIcons();
        }
        refreshSendState();
    }

    /**
     * First text area whose field has focus, or null when focus is elsewhere.
     */
    public TextArea getFocusEditArea() {
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View view = areaLayout.getChildAt(i);
            if ((view instanceof TextArea)) {
                TextArea textArea = (TextArea) view;
                if (textArea.editText.isFocused()) {
                    return textArea;
                }
            }
        }
        return null;
    }

    /**
     * New cards go right after the focused text area, or at the end when no text area has focus.
     * With 3 areas and focus in index 1 the result is 2.
     */
    public int getInsertIndex() {
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View view = areaLayout.getChildAt(i);
            if ((view instanceof TextArea) && ((TextArea) view).editText.isFocused()) {
                return i + 1;
            }
        }
        return areaLayout.getChildCount();
    }

    /**
     * Adds one image by url to the last active image area when there is one, otherwise to the area
     * addImageArea returns; that may be a new unattached area, which attaches itself in addImage.
     * Nothing is added when the image limit is reached.
     */
    public void addImageUrl(String url) {
        View last = getLastActiveArea();
        ImageArea area;
        if ((last instanceof ImageArea)) {
            area = (ImageArea) last;
        } else {
            area = toolbar.addImageArea();
        }
        if (area == null) {
            return;
        }
        area.addUrl(url);
    }

    /**
     * Only direct children of areaLayout are found; any other view gives -1, and the area menu's
     * actions then do nothing.
     */
    public int indexOfArea(View area) {
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            if (areaLayout.getChildAt(i) == area) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Popup with two entries that insert an empty text area above or below the given area and put
     * the caret in it. The empty onDraw override stops PopMenuView's own drawing, leaving the
     * rounded dark background. The menu is shown 96 dp above the container's last raw touch point.
     */
    public void showAreaMenu(final View area) {
        PopMenuView menuView = new PopMenuView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
            }
        };
        menuView.setColNum(1);
        menuView.setMaxColumn(1);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(UiUtils.dpToPxRounded(4));
        background.setColor(0xff222222);
        menuView.setBackground(background);

        PopMenuItem item = new PopMenuItem(getContext());
        item.setTitle("上插一行");
        item.setId(R.id.insert_up);
        menuView.addItem(item);

        PopMenuItem item2 = new PopMenuItem(getContext());
        item2.setTitle("下插一行");
        item2.setId(R.id.insert_down);
        menuView.addItem(item2);

        menuView.setPopMenuClickListener(new PopMenuView.OnPopMenuClickListener() {
            @Override
            public void onPopMenuClick(int index, int menuId) {
                if (menuId == R.id.insert_up) {
                    int index2 = indexOfArea(area);
                    if (index2 < 0) {
                        return;
                    }
                    TextArea textArea = new TextArea(getContext());
                    areaLayout.addView(textArea, index2, areaLayoutParams);
                    textArea.focusAtStart();
                } else if (menuId == R.id.insert_down) {
                    int index2 = indexOfArea(area);
                    if (index2 < 0) {
                        return;
                    }
                    TextArea textArea = new TextArea(getContext());
                    areaLayout.addView(textArea, index2 + 1, areaLayoutParams);
                    textArea.focusAtStart();
                }
            }
        });
        Point point = TalkUiManager.getInstance().container.getRawPoint();
        point.y -= UiUtils.dpToPxRounded(96);
        TalkUiManager.getInstance().showPopupAt(menuView, point);
    }

    /**
     * 500 ms later, scrolls so the bottom of the areas meets the bottom of the viewport: 3000 px
     * of areas in a 1200 px viewport scroll to y = 1800.
     */
    private void scrollToBottom() {
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                scrollView.smoothScrollTo(0, areaLayout.getMeasuredHeight() - scrollView.getMeasuredHeight());
            }
        }, 500);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        UiUtils.measureExact(titleBar, width, 0);
        UiUtils.measureSquare(sendButton, UiUtils.dpToPx(32));
        UiUtils.measureSquare(draftButton, UiUtils.dpToPx(32));
        UiUtils.measureSquare(permissionButton, UiUtils.dpToPx(32));
        UiUtils.measureExact(doneButton, UiUtils.dpToPxRounded(64), UiUtils.dpToPxRounded(32));
        toolbar.measure(width, 0);
        int scrollHeight = height - titleBar.getMeasuredHeight() - toolbar.getMeasuredHeight();
        UiUtils.measureExact(scrollView, width, scrollHeight);
        if (fansGroupPicker != null) {
            fansGroupPicker.measure(width, height - titleBar.getMeasuredHeight());
        }
        loadingView.measure(width, height);
        keyboardBar.measure(0, 0); // Measure content
        UiUtils.measureExact(bgThemeChooser, width, UiUtils.dpToPxRounded(250));
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        UiUtils.layoutAt(titleBar, 0, 0);
        int x = getMeasuredWidth() - UiUtils.dpToPx(32) - UiUtils.dpToPx(16);
        int y = (titleBar.getMeasuredHeight() + titleBar.statusBarHeight - UiUtils.dpToPx(32)) / 2;
        UiUtils.layoutAt(sendButton, x, y);
        UiUtils.layoutAt(draftButton, sendButton.getLeft() - draftButton.getMeasuredWidth() - UiUtils.dpToPx(16), sendButton.getTop());
        UiUtils.layoutAt(permissionButton, draftButton.getLeft() - permissionButton.getMeasuredWidth() - UiUtils.dpToPx(16), draftButton.getTop());
        UiUtils.layoutAt(doneButton, getMeasuredWidth() - doneButton.getMeasuredWidth(), y);
        UiUtils.layoutAt(scrollView, 0, titleBar.getBottom());
        UiUtils.layoutAt(toolbar, 0, getMeasuredHeight() - toolbar.getMeasuredHeight());

        if (fansGroupPicker != null) {
            UiUtils.layoutAt(fansGroupPicker, 0, scrollView.getTop());
        }
        UiUtils.layoutAt(loadingView, 0, 0);
        UiUtils.layoutAt(keyboardBar, getMeasuredWidth() - keyboardBar.getMeasuredWidth() - UiUtils.dpToPx(9), getMeasuredHeight() - toolbar.getMeasuredHeight() - keyboardBar.getMeasuredHeight() + UiUtils.dpToPx(9));
        UiUtils.layoutAt(bgThemeChooser, 0, getMeasuredHeight() - bgThemeChooser.getMeasuredHeight());
    }

    @Override
    public void onEvent(Object event) {
        if (event instanceof ItemInfo) {
            ItemInfo info = (ItemInfo) event;
            if (info.kind == WaPictureSelectActivity.MODE_LIMITED_PICK && pendingImageArea != null) {
                pendingImageArea.addItems(info.items);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StatusBarUtil.setStatusBarColor((Activity) getContext(), Color.WHITE);
        AudioPlayer.getInstance().stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (autoSelectGroup) {
            StatusBarUtil.setStatusBarColor((Activity) getContext(), Color.BLACK);
        }
        EventCenter.getInstance().removeListener(this);
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View view = areaLayout.getChildAt(i);
            if ((view instanceof VideoArea)) {
                ((VideoArea) view).release();
            }
        }
        AudioPlayer.getInstance().stop();
    }

    /**
     * Prefills from outside data. Line breaks become spaces because a line break in a text area
     * splits it into new areas. The text is set into every text area present when the posted task
     * runs. A url is imported through shareThirdParty and its "R" body appended, with the
     * full-screen loading view shown until the reply.
     */
    public void setExternalData(String text, final String url) {
        final String tmp = text.replaceAll("\n", " ");
        Logger2.info("ugc: setExternalData:" + text + " || " + url);
        Logger2.info("ugc: mLayout:" + areaLayout);
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                if (StringUtils.isNotEmpty(tmp)) {
                    Logger2.info("ugc: before layout.getchildcount");
                    for (int i = 0; i < areaLayout.getChildCount(); i++) {
                        View area = areaLayout.getChildAt(i);
                        Logger2.info("ugc: area:" + area);
                        if ((area instanceof TextArea)) {
                            ((TextArea) area).setText(tmp);
                        }
                    }
                }
                Logger2.info("ugc: after settext");
                if (StringUtils.isNotEmpty(url)) {
                    Logger2.info("ugc: before start loading");
                    loadingView.start();
                    FansGroupManager.getInstance().shareThirdParty(url, new ArgErrorCallback<JSONObject>() {
                        @Override
                        public void onError(Exception error, final JSONObject reply) {
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    loadingView.stop();
                                    if (reply != null) {
                                        Logger2.info("ugc: external data:" + reply.toString());
                                        String raw = reply.optString("R");
                                        draftId = reply.optLong("id");
                                        loadFromRaw(raw);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    public TodoArea insertTodoArea() {
        if (fansGroup == null) {
            TalkUiManager.getInstance().showResultToast("清单只能在圈子里发布");
            return null;
        }
        View last = getLastArea();
        if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
            areaLayout.removeView(last);
        }

        TodoArea area = new TodoArea(getContext());
        areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
        areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
        refreshSendState();
        return area;
    }

    /**
     * Fast repeated calls are dropped. When a board has focus, the keyboard is hidden and its
     * theme chooser opens 500 ms later; otherwise the last used theme is loaded and a new board is
     * added with it.
     */
    public void insertThemeArea() {
        if (ClickGuard.isFastClick()) {
            return;
        }
        final WaEditBoardArea focused = getFocusedEditBoard();
        if (focused != null) {
            ClickGuard.hideKeyboard(focused.getEditText());
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    focused.mThemeEntry.performClick();
                }
            }, 500);
        } else {
            WaEditBoardBgThemeChooser.loadLastTheme(getContext(), new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject board) {
                    addBoardArea(board);
                }
            });
        }
    }

    /**
     * Adds a coloured board built from JSON with keys text, text_color, bg_color, bg_url and id;
     * missing keys give "" or 0, and text is only set when non-empty. A trailing empty text area
     * is replaced by the board plus a fresh empty text area after it.
     */
    public void addBoardArea(JSONObject board) {
        View last = getLastArea();
        if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
            areaLayout.removeView(last);
        }

        WaEditBoardArea area = new WaEditBoardArea(getContext());
        String bgColor = board.optString("bg_color");
        String textColor = board.optString("text_color");
        String bgUrl = board.optString("bg_url");
        String text = board.optString("text");
        int id = board.optInt("id");
        if (StringUtils.isNotEmpty(text)) {
            area.setText(text);
        }
        area.setTheme(textColor, bgColor, bgUrl, id);
        areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
        areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
        refreshSendState();
    }

    /**
     * First board whose text field has focus, or null.
     */
    public WaEditBoardArea getFocusedEditBoard() {
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            View child = areaLayout.getChildAt(i);
            if ((child instanceof WaEditBoardArea)) {
                WaEditBoardArea area = (WaEditBoardArea) child;
                if (area.isTextFocused()) {
                    return area;
                }
            }
        }
        return null;
    }

    /**
     * The edit card's setModel takes a list model, so the activity model is wrapped in an item and
     * then a list model.
     */
    private void bindActivityModel(WaActivityModel model, WaActivityEditArea area) {
        ChatItemModel cim = new ChatItemModel();
        cim.dataModel = model;
        area.setModel(new ChatListModel(cim));
    }

    private void bindVoteModel(WaVoteModel model, WaVoteEditArea area) {
        ChatItemModel cim = new ChatItemModel();
        cim.dataModel = model;
        area.setModel(new ChatListModel(cim));
    }

    /**
     * Back handling for this view: canHandleBack decides whether back is blocked, and onBack
     * acts on it.
     */
    public class BackPressHandler extends ActionCallbacks.ActionCallback {
        /**
         * Touches are never intercepted for this editor.
         */
        @Override
        public boolean onInterceptTouch(boolean isDown, MotionEvent event, View ignore) {
            return false;
        }

        /**
         * Returning false means the editor is not closed by the generic dismiss path.
         */
        @Override
        public boolean canDismiss() {
            return false;
        }

        /**
         * Returns true to block a back press, which then goes to onBack. saved, or a back within 5
         * s of an earlier blocked one, lets it through. A body different from originalText is
         * blocked once: the body becomes the new originalText and the 5 s window starts. An open
         * group picker blocks; otherwise the answer is sent. Typing "hi" and pressing back twice
         * within 5 s gives true and then false.
         */
        @Override
        public boolean canHandleBack() {
            if (saved) {
                return false;
            }
            if (backing) {
                Logger2.debug("ugc: in backing");
                return false;
            }
            Logger2.debug("ugc:r:" + originalText);
            Logger2.debug("ugc:R:" + getRawContent());
            if (!MessageUtils.isSameContent(originalText, getRawContent())) {
                originalText = getRawContent();
                backing = true;
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        backing = false;
                    }
                }, 5000);
                return true;
            } else if (sent) {
                backing = true;
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        backing = false;
                    }
                }, 5000);
            }
            if (fansGroupPicker != null && fansGroupPicker.getVisibility() == View.VISIBLE) {
                return true;
            }
            return sent;
        }

        @Override
        public void onBack() {
            if (fansGroupPicker != null && fansGroupPicker.getVisibility() == View.VISIBLE) {
                hideFansGroupPicker();
                if (StringUtils.isEmpty(getRawContent())) {
                    sent = false;
                }
            } else {
                WaEditUGCView.this.onBackPressed();
            }
        }

        @Override
        public void onShown() {
        }

        @Override
        public void onHidden() {
        }
    }

    /**
     * Bottom strip of 48 dp icons for inserting content. textOnIcon and textIcon sit in the same
     * spot: the highlighted one shows while a text area is active, the plain one while recording
     * or after a card is inserted.
     */
    class ToolbarArea extends ViewGroup {
        private ImageView textOnIcon;
        private ImageView textIcon;
        private ImageView gifIcon;
        private ImageView faceIcon;
        private ImageView recordIcon;
        private ImageView imageIcon;
        private ImageView videoIcon;
        private ImageView moreIcon;
        private View divider;

        public ToolbarArea(Context context) {
            super(context);
            setBackgroundColor(0xffffffff);
            final int icon_padding = UiUtils.dpToPx(8);
            textOnIcon = new ImageView(context);
            textOnIcon.setImageResource(R.drawable.publish_text_on);
            textOnIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            textOnIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTextClick();
                }
            });
            addView(textOnIcon);
            textOnIcon.setVisibility(GONE);

            textIcon = new ImageView(context);
            textIcon.setImageResource(R.drawable.publish_text);
            textIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            textIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTextClick();
                }
            });
            addView(textIcon);

            gifIcon = new ImageView(context);
            gifIcon.setImageResource(R.drawable.publish_gif);
            gifIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            gifIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGif();
                }
            });
            addView(gifIcon);

            faceIcon = new ImageView(context);
            faceIcon.setImageResource(R.drawable.publish_face);
            faceIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            faceIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFace();
                }
            });
            addView(faceIcon);

            recordIcon = new ImageView(context);
            recordIcon.setImageResource(R.drawable.record_off);
            recordIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            recordIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecording();
                }
            });
            addView(recordIcon);

            imageIcon = new ImageView(context);
            imageIcon.setImageResource(R.drawable.publish_image);
            imageIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            imageIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentType = 1;
                    ImageArea imageArea = addImageArea();
                    pendingImageArea = imageArea;
                    if (imageArea == null) {
                        return;
                    }
                    imageArea.pickImages();
                }
            });
            addView(imageIcon);

            videoIcon = new ImageView(context);
            videoIcon.setImageResource(R.drawable.publish_video);
            videoIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            videoIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addVideoFromPicker();
                }
            });
            addView(videoIcon);

            moreIcon = new ImageView(context);
            moreIcon.setImageResource(R.drawable.publish_more_tools);
            moreIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
            moreIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToolsBoxPanel.show(getContext(), WaEditUGCView.this);
                }
            });
            addView(moreIcon);

            divider = new View(context);
            divider.setBackgroundColor(0xffe5e5e5);
            addView(divider);
        }

        /**
         * Cycles the size of the focused text area, otherwise of the last area when it is text,
         * otherwise of a new text area appended at the end. Sizes go M, L, XL and back to M.
         */
        private void onTextClick() {
            TextArea textArea = getFocusEditArea();
            if (textArea == null) {
                TextArea focusable;
                View last = getLastArea();
                if ((last instanceof TextArea)) {
                    focusable = (TextArea) last;
                } else {
                    focusable = new TextArea(getContext());
                    areaLayout.addView(focusable, areaLayoutParams);
                }
                focusable.cycleLevel();
            } else {
                textArea.cycleLevel();
            }
            refreshSendState();
        }

        /**
         * Replaces a trailing empty text area with a link input, placed at the insert index, plus
         * a new empty text area after it, then scrolls to the bottom.
         */
        public void addLinkArea() {
            ClickGuard.hideKeyboard(this);
            View last = getLastArea();
            if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                areaLayout.removeView(last);
            }
            LinkArea area = new LinkArea(getContext());
            areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
            areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
            scrollToBottom();
        }

        /**
         * Returns the image area new images should go to, or null at 10 images. It reuses an image
         * area just after the focused text area, or the last active area when inserting at the end
         * and that area holds images; otherwise it returns a new area that is not yet attached,
         * which addImage attaches with its first image.
         */
        public ImageArea addImageArea() {
            if (getImageCount() >= 10) {
                TalkUiManager.getInstance().showResultToast("图片不能再多了");
                return null;
            }
            ClickGuard.hideKeyboard(this);
            resetRecordIcons();
            int index = getInsertIndex();
            View area = areaLayout.getChildAt(index);
            if ((area instanceof ImageArea)) {
                return (ImageArea) area;
            }
            View last = getLastActiveArea();
            if (index == areaLayout.getChildCount() && (last instanceof ImageArea)) {
                return (ImageArea) last;
            }
            return new ImageArea(getContext());
        }

        /**
         * Same choice as addImageArea for files, with its own limit of 10 files; it does not reset
         * the record icons.
         */
        public FileArea addFileArea() {
            if (getFileCount() >= 10) {
                TalkUiManager.getInstance().showResultToast("文件不能再多了");
                return null;
            }
            ClickGuard.hideKeyboard(this);
            int index = getInsertIndex();
            View area = areaLayout.getChildAt(index);
            if ((area instanceof FileArea)) {
                return (FileArea) area;
            }
            View last = getLastActiveArea();
            if (index == areaLayout.getChildCount() && (last instanceof FileArea)) {
                return (FileArea) last;
            }
            return new FileArea(getContext());
        }

        /**
         * After a GIF is chosen, the panel closes, the GIF is added as an image and its text is
         * written into the last text area.
         */
        public void showGif() {
            contentType = 1;
            WaGifView gifView = new WaGifView(getContext());
            gifView.setGifSelectListener(new ArgErrorCallback<WaGifView.GifInfo>() {
                @Override
                public void onError(Exception error, WaGifView.GifInfo gif) {
                    TalkUiManager.getInstance().dismissCurrent();
                    addImageUrl(gif.src);
                    ((TextArea) getLastEditArea()).setText(gif.text);
                }
            });
            TalkUiManager.getInstance().showView(gifView);
        }

        /**
         * Chosen faces are added as images; the panel is filtered with the editor's latest text
         * 300 ms after it opens.
         */
        public void showFace() {
            contentType = 1;
            final EmojiPanelContainer panel = new EmojiPanelContainer(getContext());
            panel.setFaceSelectListener(new ArgErrorCallback<String>() {
                @Override
                public void onError(Exception error, String faceUrl) {
                    TalkUiManager.getInstance().dismissCurrent();
                    addImageUrl(faceUrl);
                }
            });
            TalkUiManager.getInstance().showView(panel);
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    panel.filterFaces(getUGCText());
                }
            }, 300);
        }

        /**
         * Allows one video; a trailing empty text area is replaced by the video area plus a new
         * empty text area after it.
         */
        public void addVideoArea() {
            if (getVideoCount() >= 1) {
                TalkUiManager.getInstance().showResultToast("视频只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);
            resetRecordIcons();
            View last = getLastArea();
            if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                areaLayout.removeView(last);
            }
            VideoArea area = new VideoArea(getContext());
            areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
            areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
            scrollToBottom();
        }

        /**
         * Allows one audio clip and recomputes send state at once, since an audio area always
         * counts as content.
         */
        public void addAudioArea() {
            if (getAudioCount() >= 1) {
                TalkUiManager.getInstance().showResultToast("音频只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(WaEditUGCView.this);
            resetRecordIcons();
            View last = getLastArea();
            if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                areaLayout.removeView(last);
            }
            AudioArea area = new AudioArea(getContext());
            areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
            areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
            refreshSendState();
            scrollToBottom();
        }

        /**
         * Allows one audio clip. The record icon lights up, and 200 ms later the recording
         * permission is requested; once granted the record bar opens, padded by the toolbar height
         * when the toolbar is visible. A finished recording is added as an audio area.
         */
        public void startRecording() {
            if (getLastAudioArea() != null) {
                TalkUiManager.getInstance().showResultToast("音频只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);
            showRecordingIcons();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int padding = toolbar != null && toolbar.getVisibility() == VISIBLE
                            ? toolbar.getMeasuredHeight() : 0;
                    PermissionManager.getInstance().requestPermission(15, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            VoiceRecordBar.show(new ResultCallback<ChatCardModel>() {
                                @Override
                                public void onResult(ChatCardModel audio) {
                                    ToolbarArea.this.addAudioArea();
                                    View tmp = getLastActiveArea();
                                    if ((tmp instanceof AudioArea)) {
                                        ((AudioArea) tmp).setAudio(audio);
                                    }
                                }
                            }, false, WaEditUGCView.this, padding);
                        }
                    });
                }
            }, 200);
        }

        /**
         * Allows one video. When a particular external package is installed, WaVideoSelectActivity
         * is opened and a handler is registered under the same timestamp passed in the intent, so
         * the reply reaches this editor; the chosen video is bound directly and shows no upload
         * progress. Otherwise the in-app recorder is used: its result is posted to the UI thread
         * and uploaded, and its finish callback runs this method again.
         */
        public void addVideoFromPicker() {
            if (getVideoCount() >= 1) {
                TalkUiManager.getInstance().showResultToast("视频只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);
            if (AppUtils.isInstalled(getContext(), "com.felink.videopaper")) {
                Intent intent = new Intent(getContext(), WaVideoSelectActivity.class);
                intent.putExtra("event", "weishiping");
                long timeTs = System.currentTimeMillis();
                intent.putExtra("time_stamp", timeTs);
                getContext().startActivity(intent);
                FansGroupManager.getInstance().setRoomHandler(timeTs, new ShortVideoCallback() {
                    @Override
                    public void onResult(String videoPath, String coverImage, boolean isPortrait) {
                        addVideoArea();
                        View tmp = getLastActiveArea();
                        if ((tmp instanceof VideoArea)) {
                            VideoArea va = (VideoArea) tmp;
                            va.setPortrait(isPortrait);
                            va.bindSource(coverImage, videoPath, "video");
                            va.removeProgress();
                        }
                    }
                });
                return;
            }
            WaShortVideoActivity.start(WaEditUGCView.this.getContext(), new ShortVideoCallback() {
                @Override
                public void onResult(final String videoPath, final String coverImage, final boolean isPortrait) {
                    ToolbarArea.this.post(new Runnable() {
                        @Override
                        public void run() {
                            addVideoArea();
                            View tmp = getLastActiveArea();
                            if ((tmp instanceof VideoArea)) {
                                VideoArea va = (VideoArea) tmp;
                                va.setPortrait(isPortrait);
                                va.uploadVideo(videoPath, coverImage);
                            }
                        }
                    });
                }
            });
            WaShortVideoActivity.setFinishCallback(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    addVideoFromPicker();
                }
            });
        }

        /**
         * Edit and view activity cards share one slot: with either present, another is refused.
         */
        public void addActivityEditArea() {
            if (countAreasOf(WaActivityEditArea.class) + countAreasOf(WaActivityArea.class) >= 1) {
                TalkUiManager.getInstance().showResultToast("活动卡片只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);
            resetRecordIcons();
            View last = getLastArea();
            if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                areaLayout.removeView(last);
            }
            WaActivityEditArea area = new WaActivityEditArea(getContext());
            areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
            areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
            scrollToBottom();
        }

        /**
         * Opens the activity editor for the current group; it returns without a message when there
         * is no group. The finished model is placed in a new edit card and send state is
         * recomputed.
         */
        public void showActivityEditor() {
            if (countAreasOf(WaActivityEditArea.class) + countAreasOf(WaActivityArea.class) >= 1) {
                TalkUiManager.getInstance().showResultToast("活动卡片只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);

            WaActivityModel am = new WaActivityModel();
            if (fansGroup == null) {
                return;
            }
            am.mGroup = fansGroup.groupId;
            am.mUid = AppSettings.getUid();

            TalkUiManager.getInstance().showView(new PublishView(getContext(), am, false, new ResultCallback<WaActivityModel>() {
                @Override
                public void onResult(WaActivityModel model) {
                    ToolbarArea.this.addActivityEditArea();
                    View tmp = getLastActiveArea();
                    if ((tmp instanceof WaActivityEditArea)) {
                        bindActivityModel(model, (WaActivityEditArea) tmp);
                    }
                    refreshSendState();
                }
            }));
        }

        /**
         * Edit and view vote cards share one slot, the same way as activity cards.
         */
        public void addVoteEditArea() {
            if (countAreasOf(WaVoteEditArea.class) + countAreasOf(WaVoteArea.class) >= 1) {
                TalkUiManager.getInstance().showResultToast("投票卡片只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);
            resetRecordIcons();
            View last = getLastArea();
            if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                areaLayout.removeView(last);
            }
            WaVoteEditArea area = new WaVoteEditArea(getContext());
            areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
            areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
            scrollToBottom();
        }

        /**
         * Opens the vote editor for the current group with the edit flag set; it returns without a
         * message when there is no group. The result goes into a new edit card.
         */
        public void showVoteEditor() {
            if (countAreasOf(WaVoteEditArea.class) + countAreasOf(WaVoteArea.class) >= 1) {
                TalkUiManager.getInstance().showResultToast("投票卡片只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);

            WaVoteModel vm = new WaVoteModel();
            if (fansGroup == null) {
                return;
            }
            vm.mGroup = fansGroup.groupId;
            vm.mUid = AppSettings.getUid();
            vm.mIsEdit = true;

            TalkUiManager.getInstance().showView(new WaVotePublishView(getContext(), vm, false, new ResultCallback<WaVoteModel>() {
                @Override
                public void onResult(WaVoteModel model) {
                    ToolbarArea.this.addVoteEditArea();
                    View tmp = getLastActiveArea();
                    if ((tmp instanceof WaVoteEditArea)) {
                        bindVoteModel(model, (WaVoteEditArea) tmp);
                    }
                    refreshSendState();
                }
            }));
        }

        /**
         * Adds an activity card shown from existing data; it uses the same one-slot rule as the
         * edit card.
         */
        public void addActivityArea() {
            if (countAreasOf(WaActivityEditArea.class) + countAreasOf(WaActivityArea.class) >= 1) {
                TalkUiManager.getInstance().showResultToast("活动卡片只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);
            resetRecordIcons();
            View last = getLastArea();
            if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                areaLayout.removeView(last);
            }
            WaActivityArea area = new WaActivityArea(getContext());
            areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
            areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
            scrollToBottom();
        }

        /**
         * Adds a vote card shown from existing data; it uses the same one-slot rule as the edit
         * card.
         */
        public void addVoteArea() {
            if (countAreasOf(WaVoteEditArea.class) + countAreasOf(WaVoteArea.class) >= 1) {
                TalkUiManager.getInstance().showResultToast("投票卡片只能有一个");
                return;
            }
            ClickGuard.hideKeyboard(this);
            resetRecordIcons();
            View last = getLastArea();
            if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                areaLayout.removeView(last);
            }
            WaVoteArea area = new WaVoteArea(getContext());
            areaLayout.addView(area, getInsertIndex(), areaLayoutParams);
            areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
            scrollToBottom();
        }

        /**
         * Hides the keyboard and resets the record icon before importing from the clipboard.
         */
        public void pasteClipboard() {
            ClickGuard.hideKeyboard(this);
            resetRecordIcons();
            pasteFromClipboard();
        }

        /**
         * Shows the M icons.
         */
        public void resetTextLevel() {
            showTextLevel("M");
        }

        /**
         * Shows the icons for a size: M and L have their own, and any other value shows XL. The
         * highlighted icon is shown and the record icon turned off.
         */
        public void showTextLevel(String level) {
            if (level.equals("M")) {
                textIcon.setImageResource(R.drawable.publish_text);
                textOnIcon.setImageResource(R.drawable.publish_text_on);
            } else if (level.equals("L")) {
                textIcon.setImageResource(R.drawable.publish_text_l);
                textOnIcon.setImageResource(R.drawable.publish_text_l_on);
            } else {
                textIcon.setImageResource(R.drawable.publish_text_xl);
                textOnIcon.setImageResource(R.drawable.publish_text_xl_on);
            }
            textOnIcon.setVisibility(View.VISIBLE);
            textIcon.setVisibility(View.GONE);
            recordIcon.setImageResource(R.drawable.record_off);
        }

        /**
         * Switches to the plain text icon and lights up the record icon.
         */
        public void showRecordingIcons() {
            recordIcon.setImageResource(R.drawable.record_on);
            textOnIcon.setVisibility(View.GONE);
            textIcon.setVisibility(View.VISIBLE);
        }

        /**
         * Same icon swap as showRecordingIcons, with the record icon turned off.
         */
        public void resetRecordIcons() {
            recordIcon.setImageResource(R.drawable.record_off);
            textOnIcon.setVisibility(View.GONE);
            textIcon.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            final int spec = UiUtils.dpToPx(48);
            for (int i = 0; i < getChildCount(); i++) {
                UiUtils.measureExact(getChildAt(i), spec, spec);
            }
            divider.measure(width, UiUtils.dpToPx(1));
            setMeasuredDimension(width, spec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int padding = UiUtils.dpToPx(8);
            UiUtils.layoutAt(textOnIcon, padding, 0);
            UiUtils.layoutAt(textIcon, padding, 0);
            UiUtils.layoutAt(imageIcon, textIcon.getRight(), 0);
            UiUtils.layoutAt(videoIcon, imageIcon.getRight(), 0);
            UiUtils.layoutAt(recordIcon, videoIcon.getRight(), 0);
            UiUtils.layoutAt(faceIcon, recordIcon.getRight(), 0);
            UiUtils.layoutAt(gifIcon, faceIcon.getRight(), 0);
            UiUtils.layoutAt(moreIcon, getMeasuredWidth() - moreIcon.getMeasuredWidth() - UiUtils.dpToPx(8), 0);
            UiUtils.layoutAt(divider, 0, 0);
        }
    }

    class TodoArea extends FrameLayout {
        private WaTodoListView todoList;
        private final ImageView deleteButton;

        public TodoArea(@NonNull Context context) {
            super(context);
            setPadding(UiUtils.dpToPxRounded(8), 0, UiUtils.dpToPxRounded(8), 0);
            todoList = new WaTodoListView(context, fansGroup.groupId, new Runnable() {
                @Override
                public void run() {
                    TodoArea.this.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshSendState();
                        }
                    });
                }
            });
            addView(todoList);
            deleteButton = new ImageView(getContext());
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeSelf();
                }
            });
            deleteButton.setImageResource(R.drawable.ugc_delete);
            addView(deleteButton);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(TodoArea.this);
                    return true;
                }
            });
        }

        /**
         * Same removal path as every other area.
         */
        private void removeSelf() {
            removeArea(this);
        }

        /**
         * Serializes a copy of the list that keeps only items with content: items "buy", "" and
         * "call" give two items. An all-empty list gives "" and a missing model gives null;
         * refreshSendState and buildRawContent both skip either.
         */
        private String toRawData() {
            if (todoList.model != null) {
                WaTodoListView.WaTodoListModel model = todoList.model.clone();
                model.list = new ArrayList<>();
                for (WaTodoListView.WaTodoListItemModel sitem : todoList.model.list) {
                    if (StringUtils.isNotEmpty(sitem.getContent())) {
                        model.list.add(sitem);
                    }
                }
                if (model.list.size() == 0) {
                    return "";
                }
                return WaTodoListApi.serializeTodoList(model);
            }
            return null;
        }

        /**
         * Saves the list itself; saveTodoLists runs this for each list before the post is sent.
         */
        public void save(ErrorCallback callback) {
            todoList.save(callback);
        }

        public void setModel(WaTodoListView.WaTodoListModel model) {
            todoList.setModel(model);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            todoList.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(2) - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), 0);
            int height = todoList.getMeasuredHeight() + UiUtils.dpToPxRounded(5);
            UiUtils.measureSquare(deleteButton, UiUtils.dpToPxRounded(20));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(todoList, getPaddingLeft(), UiUtils.dpToPxRounded(5));
            UiUtils.layoutAt(deleteButton, getMeasuredWidth() - deleteButton.getMeasuredWidth() - getPaddingRight(), 0);
        }
    }

    /**
     * Vote card shown from existing data, with a 16 dp delete button centred on the top-right
     * corner of the card background; a long press opens the insert menu.
     */
    class WaVoteArea extends WaGroupStreamCombinationVoteCard {
        private final ImageView mDeleteBtn = new ImageView(getContext());

        public WaVoteArea(@NonNull Context context) {
            super(context);
            mDeleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClick();
                }
            });
            mDeleteBtn.setImageResource(R.drawable.ugc_delete);
            addView(mDeleteBtn);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(WaVoteArea.this);
                    return true;
                }
            });
        }

        private void onDeleteClick() {
            removeArea(this);
        }

        /**
         * null while no vote model is set, which buildRawContent skips.
         */
        private String getRawData() {
            if (mVoteModel == null) {
                return null;
            }
            return mVoteModel.toString();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureExact(mDeleteBtn, UiUtils.dpToPx(16), UiUtils.dpToPx(16));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Half the button's size is subtracted so its centre lands on the corner.
            UiUtils.layoutAt(mDeleteBtn, mBgView.getRight() - mDeleteBtn.getMeasuredWidth() / 2, mBgView.getTop() - mDeleteBtn.getMeasuredHeight() / 2);
        }
    }

    /**
     * Vote card being written in this editor; each update stamps it with the current user and
     * group.
     */
    class WaVoteEditArea extends WaGroupStreamCombinationVoteEditCard {
        private final ImageView mDeleteBtn = new ImageView(getContext());

        public WaVoteEditArea(@NonNull Context context) {
            super(context);
            mDeleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClick();
                }
            });
            mDeleteBtn.setImageResource(R.drawable.ugc_delete);
            addView(mDeleteBtn);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(WaVoteEditArea.this);
                    return true;
                }
            });
        }

        @Override
        protected void updateView() {
            super.updateView();
            mVoteModel.mUid = AppSettings.getUid();
            if (fansGroup != null) {
                mVoteModel.mGroup = fansGroup.groupId;
            }
            refreshSendState();
        }

        private void onDeleteClick() {
            removeArea(this);
        }

        /**
         * The final body uses a copy with the edit flag cleared; drafts and back checks keep the
         * model as it is.
         */
        private String getRawData(boolean isFinal) {
            if (mVoteModel == null) {
                return null;
            }
            if (isFinal) {
                WaVoteModel tmp = mVoteModel.copy();
                tmp.mIsEdit = false;
                return tmp.toString();
            }
            return mVoteModel.toString();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureExact(mDeleteBtn, UiUtils.dpToPx(16), UiUtils.dpToPx(16));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            UiUtils.layoutAt(mDeleteBtn, mBgView.getRight() - mDeleteBtn.getMeasuredWidth() / 2, mBgView.getTop() - mDeleteBtn.getMeasuredHeight() / 2);
        }
    }

    /**
     * Activity card shown from existing data, with the same corner delete button and long-press
     * menu as the vote card.
     */
    class WaActivityArea extends WaGroupStreamCombinationActivityCard {
        private final ImageView mDeleteBtn = new ImageView(getContext());

        public WaActivityArea(@NonNull Context context) {
            super(context);
            mDeleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClick();
                }
            });
            mDeleteBtn.setImageResource(R.drawable.ugc_delete);
            addView(mDeleteBtn);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(WaActivityArea.this);
                    return true;
                }
            });
        }

        private void onDeleteClick() {
            removeArea(this);
        }

        /**
         * null while no activity model is set.
         */
        private String getRawData() {
            if (mActivityModel == null) {
                return null;
            }
            return mActivityModel.toString();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureExact(mDeleteBtn, UiUtils.dpToPx(16), UiUtils.dpToPx(16));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            UiUtils.layoutAt(mDeleteBtn, mBgView.getRight() - mDeleteBtn.getMeasuredWidth() / 2, mBgView.getTop() - mDeleteBtn.getMeasuredHeight() / 2);
        }
    }

    /**
     * Activity card being written in this editor; each update stamps it with the current user and
     * group.
     */
    class WaActivityEditArea extends WaGroupStreamCombinationActivityEditCard {
        private final ImageView mDeleteBtn = new ImageView(getContext());

        public WaActivityEditArea(@NonNull Context context) {
            super(context);
            mDeleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClick();
                }
            });
            mDeleteBtn.setImageResource(R.drawable.ugc_delete);
            addView(mDeleteBtn);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(WaActivityEditArea.this);
                    return true;
                }
            });
        }

        @Override
        protected void updateView() {
            super.updateView();
            mActivityModel.mUid = AppSettings.getUid();
            if (fansGroup != null) {
                mActivityModel.mGroup = fansGroup.groupId;
            }
            refreshSendState();
        }

        private void onDeleteClick() {
            removeArea(this);
        }

        /**
         * Same final and non-final rule as the vote edit card.
         */
        private String getRawData(boolean isFinal) {
            if (mActivityModel == null) {
                return null;
            }
            if (isFinal) {
                WaActivityModel tmp = mActivityModel.copy();
                tmp.mIsEdit = false;
                return tmp.toString();
            }
            return mActivityModel.toString();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureExact(mDeleteBtn, UiUtils.dpToPx(16), UiUtils.dpToPx(16));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            UiUtils.layoutAt(mDeleteBtn, mBgView.getRight() - mDeleteBtn.getMeasuredWidth() / 2, mBgView.getTop() - mDeleteBtn.getMeasuredHeight() / 2);
        }
    }

    /**
     * Coloured text board. The theme icon opens the shared theme chooser for this board, and every
     * text change recomputes send state. The board takes focus when built and again 500 ms later,
     * when the keyboard is also shown.
     */
    public class WaEditBoardArea extends WaGroupStreamCombinationTextBoardCard {
        private String mBgColor;
        private String mBgUrl;
        private int mId;
        private String mTextColor;
        /**
         * insertThemeArea clicks this to open the chooser for a focused board.
         */
        private final ImageView mThemeEntry;
        private ImageView mDelBtn;

        public WaEditBoardArea(Context context) {
            super(context);
            mThemeEntry = new ImageView(context);
            mThemeEntry.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mThemeEntry.setImageResource(R.drawable.theme_icon);
            mThemeEntry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickGuard.hideKeyboard(v);
                    bgThemeChooser.show(WaEditBoardArea.this);
                }
            });
            addView(mThemeEntry);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    getEditText().requestFocus();
                    ClickGuard.showKeyboard(getEditText());
                }
            }, 500);

            getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    refreshSendState();
                }
            });
            mDelBtn = new ImageView(context);
            mDelBtn.setImageResource(R.drawable.ugc_delete);
            mDelBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mDelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeArea(WaEditBoardArea.this);
                }
            });
            addView(mDelBtn);
            getEditText().setFocusable(true);
            getEditText().requestFocus();
        }

        public boolean isTextFocused() {
            return getEditText().isFocused();
        }

        public String getText() {
            return getEditText().getText().toString();
        }

        /**
         * The colours, background url and id are kept here for getRawData and saveLastStatus as
         * well as being applied to the card.
         */
        public void setTheme(String textColor, String bgColor, String bgUrl, int id) {
            mBgColor = bgColor;
            mTextColor = textColor;
            mBgUrl = bgUrl;
            mId = id;
            super.setTheme(textColor, bgColor, bgUrl);
        }

        /**
         * null when the board is empty, otherwise JSON with text, text_color, bg_color, type
         * "text_board" and bg_url only when set. The id is not written; addBoardArea reads the
         * same keys when the board is loaded back.
         */
        public String getRawData() {
            if (getEditText().getText().length() == 0) {
                return null;
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("text", getEditText().getText().toString());
                obj.put("text_color", mTextColor);
                obj.put("bg_color", mBgColor);
                obj.put("type", "text_board");
                if (StringUtils.isNotEmpty(mBgUrl)) {
                    obj.put("bg_url", mBgUrl);
                }
                return obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Stores this board's theme id as the last used theme.
         */
        public void saveLastStatus() {
            WaEditBoardBgThemeChooser.lastThemeStore(getContext()).saveValue(Integer.valueOf(mId));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureSquare(mThemeEntry, UiUtils.dpToPxRounded(36));
            UiUtils.measureSquare(mDelBtn, UiUtils.dpToPxRounded(20));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            UiUtils.layoutAt(mThemeEntry, getMeasuredWidth() - mThemeEntry.getMeasuredWidth() - UiUtils.dpToPxRounded(12), getMeasuredHeight() - mThemeEntry.getMeasuredHeight() - UiUtils.dpToPxRounded(12));
            UiUtils.layoutAt(mDelBtn, getMeasuredWidth() - mDelBtn.getMeasuredWidth() - UiUtils.dpToPxRounded(12), UiUtils.dpToPxRounded(12));
        }
    }

    public class TextArea extends ViewGroup {
        /**
         * Size code: "M", "L" or "XL" for 16, 20 and 24 sp; getRawString writes it as "size".
         */
        private String level = "M";
        // Invisible copy of the text, used to measure the area's height
        private TextView mirrorText = new TextView(getContext());
        /**
         * One editable paragraph. Its height follows a transparent mirror TextView holding the
         * same text, and the EditText is sized to the mirror.
         */
        public EditText editText;

        public TextArea(Context context, String placeHolder) {
            super(context);
            mirrorText.setTextSize(16);
            mirrorText.setTextColor(Color.TRANSPARENT);
            mirrorText.setText(".");
            addView(mirrorText);
            editText = new EditText(getContext());
            editText.setBackgroundColor(0x00000000);
            editText.setSingleLine(false);
            editText.setHint(placeHolder);
            editText.setHintTextColor(0xffa6a6a6);
            editText.setTextColor(0xff424242);
            editText.setTextSize(16);
            editText.setPadding(0, 0, 0, 0);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int cursorStart, int i2, int lengthAfter) {
                    contentType = 1;
                    // Any typed change, paste included, sets contentType to 1; setText puts the
                    // old value back for text set from code.
                    String text = editText.getText().toString();
                    // Each line break splits the text into a new text area
                    if (text.contains("\n")) {
                        // A line break splits the text: the first part stays here and each further
                        // part goes into a new text area right after this one, each taking the
                        // caret in turn. "ab\ncd" leaves "ab" here and adds "cd"; "ab\n" adds an
                        // empty area. split drops trailing empty parts, so "\n" alone splits to
                        // nothing, and the two additions below turn it into two empty areas.
                        String[] items = text.split("\n");
                        ArrayList<String> itemList = new ArrayList<>();
                        for (int i = 0; i < items.length; i++) {
                            itemList.add(items[i]);
                        }
                        if (text.startsWith("\n") && items.length == 0) {
                            itemList.add("");
                        }
                        if (text.endsWith("\n")) {
                            itemList.add("");
                        }
                        if (itemList.size() <= 0) {
                            return;
                        }
                        setText(itemList.get(0));
                        for (int i = 1; i < itemList.size(); i++) {
                            TextArea textArea = new TextArea(getContext());
                            textArea.setText(itemList.get(i));
                            areaLayout.addView(textArea, areaLayout.indexOfChild(TextArea.this) + i, areaLayoutParams);
                            textArea.focusAtStart();
                        }
                    } else {
                        // A trailing "." keeps the mirror one line tall even with empty text or an
                        // empty last line.
                        mirrorText.setText(text + ".");
                        requestLayout();
                        refreshSendState();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
            // Backspace at the start of a text area below the first: an empty area is removed and
            // the caret moves to the end of the text area above, or a new text area is appended
            // when the area above is a card. With text and the caret at 0, the text joins the text
            // area above with the caret at the join: "abc" above and "de" here give "abcde" with
            // the caret after "abc". Returning false keeps the normal key handling.
            editText.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                        int index = areaLayout.indexOfChild(TextArea.this);
                        if (index > 0) {
                            if (editText.getText().toString().isEmpty()) {
                                removeArea(TextArea.this);
                                View last = areaLayout.getChildAt(index - 1);
                                if (last instanceof TextArea) {
                                    ((TextArea) last).focusAtEnd();
                                } else {
                                    areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
                                }
                            } else if (editText.getSelectionStart() == 0 && editText.getSelectionEnd() == 0) {
                                View last = areaLayout.getChildAt(index - 1);
                                if (last instanceof TextArea) {
                                    removeArea(TextArea.this);
                                    String text = editText.getText().toString();
                                    TextArea textArea = (TextArea) last;
                                    String lastText = textArea.getText();
                                    textArea.setText(lastText + text);
                                    textArea.editText.requestFocus();
                                    textArea.editText.setSelection(lastText.length());
                                }
                            }
                        }
                    }
                    return false;
                }
            });
            // Gaining focus shows this area's size in the toolbar.
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        toolbar.showTextLevel(level);
                    }
                }
            });
            addView(editText);
        }

        public TextArea(Context context) {
            this(context, "");
        }

        /**
         * Serialized as JSON with "text" and "size"; plain text is returned if building the JSON
         * fails.
         */
        public String getRawString() {
            String text = editText.getText().toString();
            try {
                JSONObject data = new JSONObject();
                data.put("text", text);
                data.put("size", level);
                return data.toString();
            } catch (Exception ignored) {
                return text;
            }
        }

        public void focusAtStart() {
            editText.requestFocus();
            editText.setSelection(0);
        }

        public void focusAtEnd() {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }

        public String getText() {
            return editText.getText().toString();
        }

        /**
         * Setting text fires the watcher, which sets contentType to 1, so the previous value is
         * restored afterwards.
         */
        public void setText(String text) {
            int tmp = contentType;
            editText.setText(text);
            mirrorText.setText(text);
            requestLayout();
            contentType = tmp;
        }

        public String getLevel() {
            return level;
        }

        /**
         * Any level other than "M" or "L" gets the 24 sp size, so unknown sizes from loaded data
         * display as XL. The toolbar is updated to match.
         */
        public void setLevel(String level) {
            this.level = level;
            if (this.level.equals("M")) {
                editText.setTextSize(16);
                mirrorText.setTextSize(16);
            } else if (this.level.equals("L")) {
                editText.setTextSize(20);
                mirrorText.setTextSize(20);
            } else {
                editText.setTextSize(24);
                mirrorText.setTextSize(24);
            }
            editText.requestLayout();
            mirrorText.requestLayout();
            toolbar.showTextLevel(level);
        }

        /**
         * Cycles M to L to XL and back to M.
         */
        public void cycleLevel() {
            if (level.equals("M")) {
                level = "L";
            } else if (level.equals("L")) {
                level = "XL";
            } else {
                level = "M";
            }
            setLevel(level);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            titleBar.measure(widthMeasureSpec, 0);
            int mirrorWidth = width - UiUtils.dpToPx(32);
            mirrorText.measure(MeasureSpec.makeMeasureSpec(mirrorWidth, MeasureSpec.EXACTLY), mirrorText.getText().length());
            UiUtils.measureExact(editText, mirrorWidth, mirrorText.getMeasuredHeight());
            setMeasuredDimension(width, mirrorText.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(titleBar, 0, 0);
            UiUtils.layoutAt(mirrorText, UiUtils.dpToPx(16), 0);
            UiUtils.layoutAt(editText, UiUtils.dpToPx(16), 0);
        }
    }

    /**
     * Full-screen dialog for typing an external post link, with a clear button inside the input
     * and an add button in the title bar.
     */
    class LinkInputArea extends ConfirmDialog {
        private String url = "";
        private TitleBar2 titleBar;
        private EditText urlInput;
        private ImageView clearButton;
        private TextView addButton;
        private View divider;
        private TextView hintView;

        public LinkInputArea(Context context) {
            super(context);
            setBackgroundColor(0xffffffff);
            titleBar = new TitleBar2(getContext());
            titleBar.setTitle("转入外部帖子");
            addView(titleBar);

            final int padding = UiUtils.dpToPx(6);
            urlInput = new EditText(context);
            urlInput.setHint("请输入外部帖子链接");
            urlInput.setTextSize(14);
            urlInput.setGravity(Gravity.CENTER_VERTICAL);
            urlInput.setSingleLine();
            urlInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitLink();
                        return true;
                    }
                    return false;
                }
            });
            // Right padding keeps text clear of the 28 dp clear button, which is laid out over the
            // right end of the input.
            urlInput.setPadding(basePadding, 0, basePadding + UiUtils.dpToPx(28), 0);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPx(4));
            drawable.setColor(0xfff1f3f5);
            urlInput.setBackground(drawable);
            addView(urlInput);

            clearButton = new ImageView(context);
            clearButton.setImageResource(R.drawable.ugc_url_edit_clear);
            clearButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            clearButton.setPadding(padding, padding, padding, padding);
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    urlInput.setText("");
                }
            });
            addView(clearButton);

            addButton = new TextView(context);
            addButton.setTextSize(16);
            addButton.setGravity(Gravity.CENTER);
            addButton.setText("添加");
            addButton.setTextColor(UiUtils.getColorCompat(R.color.theme_color));
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitLink();
                }
            });
            addView(addButton);

            divider = new View(getContext());
            divider.setBackgroundColor(0xfff1f3f5);
            addView(divider);

            hintView = new TextView(getContext());
            hintView.setText("可以添加微信、知乎、微博、B站等很多网站的链接哦");
            hintView.setTextSize(12);
            hintView.setTextColor(0xffa6a6a6);
            addView(hintView);
        }

        /**
         * Sends the typed link to shareThirdParty. A reply whose "C" field contains the
         * unknown-share message shows an error toast and keeps the dialog open. Any other reply
         * stores its "id" in draftId, closes the dialog and appends its "R" body 500 ms later. A
         * null reply only hides the progress indicator.
         */
        private void submitLink() {
            TalkUiManager.getInstance().showProgress();
            FansGroupManager.getInstance().shareThirdParty(urlInput.getText().toString(), new ArgErrorCallback<JSONObject>() {
                @Override
                public void onError(Exception error, final JSONObject reply) {
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            TalkUiManager.getInstance().hideProgress();
                            if (reply != null) {
                                final String s = reply.optString("R");
                                if (reply.optString("C").contains("未知的分享")) {
                                    TalkUiManager.getInstance().showRedToast("转入失败，试试别的网址");
                                } else {
                                    draftId = reply.optLong("id");
                                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                                        @Override
                                        public void execute() {
                                            loadFromRaw(s);
                                        }
                                    }, 500);
                                    TalkUiManager.getInstance().dismissCurrent();
                                }
                            }
                        }
                    });
                }
            });
        }

        public void focusInput() {
            urlInput.requestFocus();
            ClickGuard.showKeyboard(urlInput);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            titleBar.measure(widthMeasureSpec, 0);
            int inputWidth = width - UiUtils.dpToPx(32);
            UiUtils.measureExact(urlInput, inputWidth, UiUtils.dpToPx(32));
            UiUtils.measureSquare(clearButton, UiUtils.dpToPx(28));
            UiUtils.measureExact(addButton, UiUtils.dpToPx(72), UiUtils.dpToPx(32));
            UiUtils.measureExact(divider, inputWidth, UiUtils.dpToPx(1));
            UiUtils.measureExact(hintView, inputWidth, UiUtils.dpToPx(64));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int padding = UiUtils.dpToPx(16);
            UiUtils.layoutAt(titleBar, 0, 0);
            UiUtils.layoutAt(addButton, getMeasuredWidth() - addButton.getMeasuredWidth(),
                    (UiUtils.getStatusBarHeight() + titleBar.getMeasuredHeight() - addButton.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(urlInput, padding, titleBar.getBottom() + UiUtils.dpToPx(32));
            UiUtils.layoutAt(clearButton, getMeasuredWidth() - padding - clearButton.getMeasuredWidth(), urlInput.getTop() + UiUtils.dpToPx(2));
            UiUtils.layoutAt(divider, padding, urlInput.getBottom() + UiUtils.dpToPx(16));
            UiUtils.layoutAt(hintView, padding, divider.getBottom() + UiUtils.dpToPx(16));
        }
    }

    /**
     * Recorded voice clip shown as a bubble without its text, with a delete button in the
     * top-right corner.
     */
    class AudioArea extends ViewGroup {
        private ChatCardModel audio;
        private VoiceRecordBar.VoiceBubble bubble;
        private ImageView deleteButton;

        public AudioArea(Context context) {
            super(context);
            bubble = new VoiceRecordBar.VoiceBubble(context);
            bubble.setTextVisible(false);
            addView(bubble);
            deleteButton = new ImageView(context);
            deleteButton.setImageResource(R.drawable.ugc_delete);
            deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeArea(AudioArea.this);
                }
            });
            addView(deleteButton);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(AudioArea.this);
                    return true;
                }
            });
        }

        public void setAudio(ChatCardModel audio) {
            this.audio = audio;
            bubble.setModel(audio);
        }

        /**
         * Serializes the audio model, or returns null before setAudio, which buildRawContent
         * skips.
         */
        public String toRawData() {
            if (audio != null) {
                return audio.toString();
            }
            return null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            bubble.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(34), MeasureSpec.EXACTLY), 0);
            UiUtils.measureSquare(deleteButton, UiUtils.dpToPxRounded(20));
            setMeasuredDimension(width, bubble.getMeasuredHeight() + UiUtils.dpToPxRounded(12));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(bubble, UiUtils.dpToPxRounded(14), getMeasuredHeight() - bubble.getMeasuredHeight());
            UiUtils.layoutAt(deleteButton, getMeasuredWidth() - deleteButton.getMeasuredWidth() - UiUtils.dpToPxRounded(16), 0);
        }
    }

    /**
     * Video card: a player with an upload progress overlay and a delete button. Its raw data comes
     * either from loaded JSON or from the urls of a finished upload.
     */
    class VideoArea extends ViewGroup {
        private String rawJson;
        private String coverSrc;
        private String videoSource;
        private boolean portrait = false;
        /**
         * Set once the long-press menu has run; after that, up and cancel no longer need to remove
         * the pending runnable.
         */
        private boolean longPressed = false;
        int downX = 0;            //  保存计算距离的参数
        int downY = 0;
        private Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                showAreaMenu(VideoArea.this);
                longPressed = true;
            }
        };
        private VideoPlayer player;
        private RetryProgressView progress;
        private ImageView deleteButton;

        public VideoArea(Context context) {
            super(context);
            player = new VideoPlayer(context);
            player.showFinished();
            player.setAutoSilence(false);
            addView(player);
            progress = new RetryProgressView(getContext());
            addView(progress);
            deleteButton = new ImageView(getContext());
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDelete();
                }
            });
            deleteButton.setImageResource(R.drawable.ugc_delete);
            addView(deleteButton);
        }

        /**
         * The menu opens if the finger stays down for 500 ms.
         */
        private void startLongPressTimer() {
            longPressed = false;
            postDelayed(longPressRunnable, 500);
        }

        //  处理长按的阻止
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Detects a long press here, where events are seen before the player child gets them.
            // Lifting, cancelling or moving more than 10 dp on either axis before 500 ms removes
            // the pending menu; the event is always passed on.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getRawX();  //  相对于屏幕
                    downY = (int) event.getRawY();
                    startLongPressTimer();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!longPressed) {
                        removeCallbacks(longPressRunnable);
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    int deltaX = (int) Math.abs(downX - event.getRawX());
                    int deltaY = (int) Math.abs(downY - event.getRawY());
                    Logger2.debug("ugc:deltaX:" + deltaX);
                    Logger2.debug("ugc: deltay: " + deltaY);
                    if (deltaX > UiUtils.dpToPxRounded(10) || deltaY > UiUtils.dpToPxRounded(10)) {
                        if (!longPressed) {
                            removeCallbacks(longPressRunnable);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    if (!longPressed) {
                        removeCallbacks(longPressRunnable);
                    }
                    break;
                default:
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * Shows the local file at once, then uploads it with its cover. When the upload finishes,
         * the progress overlay is removed, the uploaded urls replace the local ones and send state
         * is recomputed. Progress updates drive the overlay. The listener's onStart installs a
         * retry handler that calls this method again with the same paths and puts the overlay in
         * its retry state.
         */
        public void uploadVideo(final String videoPath, final String coverPath) {
            bindSource("", videoPath, "video");
            MediaUploader.getInstance().uploadVideo(videoPath, coverPath, new RecordControlListener() {
                @Override
                public void onFinish(String videoUrl, String imageUrl) {
                    Logger2.info("dev +++ WaQiniuManager " + videoUrl + " " + imageUrl);
                    UiUtils.detachFromParent(progress);
                    videoSource = videoUrl;
                    coverSrc = imageUrl;
                    bindSource(imageUrl, videoUrl, "video");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refreshSendState();
                        }
                    });
                }

                @Override
                public void onProgress(double amount) {
                    Logger2.info("dev +++ WaQiniuManager " + amount);
                    progress.setProgress((float) amount);
                }

                @Override
                public void onStart() {
                    Logger2.info("dev +++ WaQiniuManager onUploadVideoFailed");
                    progress.setRetryListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception error) {
                            uploadVideo(videoPath, coverPath);
                        }
                    });
                    progress.showRetry();
                }
            });
        }

        public void setPortrait(boolean portrait) {
            this.portrait = portrait;
            requestLayout();
        }

        /**
         * Loaded data that parses as a FireworksWebViewModel is returned with its title cleared.
         * An uploaded video gives JSON with cover_img.src, source, type "video" and portrait.
         * Anything else, such as an upload still running, gives "", which refreshSendState and
         * buildRawContent both skip.
         */
        public String toRawData() {
            FireworksWebViewModel baidu = JsonHelper.fromJson(FireworksWebViewModel.class, rawJson);
            if (baidu != null) {
                baidu.mTitle = "";
                return baidu.toString();
            }
            if (StringUtils.isNotEmpty(videoSource)) {
                try {
                    JSONObject data = new JSONObject();
                    JSONObject imageData = new JSONObject();
                    imageData.put("src", coverSrc);
                    data.put("cover_img", imageData);
                    data.put("source", videoSource);
                    data.put("type", "video");
                    data.put("portrait", portrait);
                    return data.toString();
                } catch (Exception ignored) {
                    return "";
                }
            }
            return "";
        }

        /**
         * Keeps the raw JSON for toRawData and binds its cover, url and type; a blank url leaves
         * the player unbound, and the progress overlay is removed in either case.
         */
        public void applyRawData(String rawData) {
            rawJson = rawData;
            FireworksWebViewModel baidu = JsonHelper.fromJson(FireworksWebViewModel.class, rawData);
            if (baidu != null) {
                String image = baidu.mCoverImg.optString("src");
                if (baidu.mIsPortrait) {
                    setPortrait(baidu.mIsPortrait);
                }
                String videoUrl = baidu.getUrl();
                String videoType = baidu.getType();
                if (StringUtils.isBlank(videoUrl)) {
                    return;
                }
                bindSource(image, videoUrl, videoType);
            }
            UiUtils.detachFromParent(progress);
        }

        /**
         * A direct video url, type "video" and not from either host named in the condition, is
         * handed to the player as it is and keeps the progress overlay, which uploadVideo relies
         * on. Other sources are looked up through MediaUrlCache with recommendCard's card id or
         * else draftId; an id of 0 skips the lookup. The overlay is then removed.
         */
        public void bindSource(String image, String value, String type) {
            coverSrc = image;
            player.setDataSource(value);
            if (!StringUtils.isBlank(image)) {
                player.onFound(value, new PendingMedia(value).setImageUrl(image));
            }
            if ("video".equals(type) && !value.contains("bilibili.com") && !value.contains("http://www.miaopai.com")) {
                player.onFound(value, new PendingMedia(value).setVideoUrl(value));
                return;
            }
            long cardId = recommendCard != null ? recommendCard.cardId : draftId;
            if (cardId != 0) {
                MediaUrlCache.getInstance().findMedia(value, player, false, cardId);
            }
            UiUtils.detachFromParent(progress);
        }

        public void onDelete() {
            removeArea(this);
        }

        /**
         * Used when a video arrives already uploaded, so no progress is shown.
         */
        public void removeProgress() {
            removeView(progress);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int fullWidth = UiUtils.measureSizeToDp(widthMeasureSpec);
            int width = fullWidth - 32;
            int height = width * 9 / 16;
            if (portrait) {
                height = (int) (width * 1.77);
            }
            UiUtils.measureExactDp(player, width, height);
            UiUtils.measureExactDp(progress, width, height);
            UiUtils.measureSquareDp(deleteButton, 16);
            setMeasuredDimension(UiUtils.dpToPx(fullWidth), UiUtils.dpToPx(height));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(player, UiUtils.dpToPx(16), 0);
            UiUtils.layoutAt(progress, UiUtils.dpToPx(16), 0);
            UiUtils.layoutAt(deleteButton, player.getRight() - deleteButton.getMeasuredWidth() - UiUtils.dpToPx(4), UiUtils.dpToPx(4));
        }

        /**
         * Called from the editor's onDetachedFromWindow.
         */
        public void release() {
            player.reset();
        }
    }

    /**
     * Link card with two states: an input row with a done button until a link is resolved, then a
     * NewsCard in its place. The delete button stays in the top-right corner in both states.
     */
    class LinkArea extends ViewGroup {
        private String url;
        private NewsCard newsCard;
        private View cardBackground = new View(getContext());
        private View dividerView;
        private LoadingIndicatorView loadingView;
        private ImageView linkIcon;
        private EditText urlInput;
        private GradientDrawable activeDrawable;
        private GradientDrawable inactiveDrawable;
        private TextView doneButton;
        private ImageView deleteButton;

        public LinkArea(Context context) {
            super(context);
            addView(cardBackground);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(UiUtils.dpToPx(4));
            background.setStroke(UiUtils.dpToPx(1), 0xffcccccc);
            cardBackground.setBackground(background);

            dividerView = new View(getContext());
            addView(dividerView);
            UiUtils.setRoundedBackgroundCorners(dividerView, 0xffe5e5e5, UiUtils.dpToPx(4), true, false, false, true);

            loadingView = new LoadingIndicatorView(getContext());
            loadingView.setVisibility(GONE);
            loadingView.useSmallSize();
            addView(loadingView);

            linkIcon = new ImageView(getContext());
            linkIcon.setImageResource(R.drawable.publish_link);
            linkIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(linkIcon);
            urlInput = new EditText(getContext());
            urlInput.setBackgroundColor(0x00000000);
            urlInput.setSingleLine();
            urlInput.setTextColor(0xff424242);
            urlInput.setHint("添加链接地址...");
            urlInput.setTextSize(15);
            urlInput.setHintTextColor(0xffa6a6a6);
            urlInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    if (urlInput.getText().toString().isEmpty()) {
                        doneButton.setBackground(inactiveDrawable);
                    } else {
                        doneButton.setBackground(activeDrawable);
                    }
                    ((GradientDrawable) cardBackground.getBackground()).setStroke(UiUtils.dpToPx(1), 0xffcccccc);
                    UiUtils.setRoundedBackgroundCorners(dividerView, 0xffe5e5e5, UiUtils.dpToPx(4), true, false, false, true);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
            addView(urlInput);
            int padding = UiUtils.dpToPx(8);
            urlInput.setPadding(padding, padding, padding, padding);

            activeDrawable = new GradientDrawable();
            activeDrawable.setCornerRadius(UiUtils.dpToPx(4));
            activeDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            activeDrawable.setColors(new int[]{getResources().getColor(R.color.theme_secondary_color), getResources().getColor(R.color.theme_color)});

            inactiveDrawable = new GradientDrawable();
            inactiveDrawable.setCornerRadius(UiUtils.dpToPx(4));
            inactiveDrawable.setColor(0xffcccccc);

            doneButton = new TextView(getContext());
            doneButton.setTextColor(Color.WHITE);
            doneButton.setGravity(Gravity.CENTER);
            doneButton.setText("完成");
            doneButton.setBackground(inactiveDrawable);
            doneButton.setTextSize(15);
            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolves the typed url through fetchLinkTitle with a spinner in place of the
                    // link icon; the reply's "R" value becomes the link, and a null reply shows
                    // the error state.
                    contentType = 1;
                    linkIcon.setVisibility(View.GONE);
                    loadingView.start();
                    ClickGuard.hideKeyboard(urlInput);
                    FansGroupManager.getInstance().fetchLinkTitle(urlInput.getText().toString(), new ArgErrorCallback<JSONObject>() {
                        @Override
                        public void onError(Exception error, final JSONObject reply) {
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    loadingView.stop();
                                    if (reply != null) {
                                        String value = reply.optString("R");
                                        applyLink(value);
                                    } else {
                                        applyLink(null);
                                    }
                                }
                            });
                        }
                    });
                }
            });
            addView(doneButton);

            deleteButton = new ImageView(getContext());
            deleteButton.setImageResource(R.drawable.ugc_delete);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelf();
                }
            });
            addView(deleteButton);

            // The url input takes focus and opens the keyboard 500 ms after the card is built.
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    urlInput.requestFocus();
                    ClickGuard.showKeyboard(urlInput);
                }
            }, 500);
        }

        /**
         * null until applyLink succeeds; refreshSendState and buildRawContent only use a non-empty
         * value.
         */
        public String getUrl() {
            return url;
        }

        public void deleteSelf() {
            removeArea(this);
        }

        /**
         * A non-null value becomes the url and is shown as a NewsCard placed first among the
         * children, with all input widgets hidden. null keeps the input, outlines it in red and
         * shows the link icon again. Both paths recompute send state.
         */
        public void applyLink(String value) {
            url = value;
            if (url != null) {
                newsCard = new NewsCard(getContext());
                newsCard.setRawData(url);
                addView(newsCard, 0);
                UiUtils.hide(cardBackground, dividerView, doneButton, loadingView, linkIcon, urlInput);
                toolbar.resetRecordIcons();
            } else {
                ((GradientDrawable) cardBackground.getBackground()).setStroke(UiUtils.dpToPx(1), 0xffff3300);
                UiUtils.setRoundedBackgroundCorners(dividerView, 0x33ff3300, UiUtils.dpToPx(4), true, false, false, true);
                doneButton.setBackground(inactiveDrawable);
                loadingView.stop();
                UiUtils.show(linkIcon);
            }
            refreshSendState();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = UiUtils.measureSizeToDp(widthMeasureSpec);
            if (newsCard != null) {
                UiUtils.measureDp(newsCard, width - 32, 0);
                UiUtils.measureSquareDp(deleteButton, 16);
                setMeasuredDimension(UiUtils.dpToPx(width), newsCard.getMeasuredHeight() + UiUtils.dpToPx(4));
            } else {
                UiUtils.measureExactDp(cardBackground, width - 32, 40);
                UiUtils.measureExactDp(loadingView, 47, 38);
                UiUtils.measureExactDp(dividerView, 47, 38);
                UiUtils.measureSquareDp(linkIcon, 24);
                UiUtils.measureExactDp(urlInput, width - 104, 40);
                UiUtils.measureExactDp(doneButton, 52, 32);
                UiUtils.measureSquareDp(deleteButton, 16);
                setMeasuredDimension(UiUtils.dpToPx(width), UiUtils.dpToPx(44));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (newsCard != null) {
                UiUtils.layoutAt(newsCard, UiUtils.dpToPx(16), UiUtils.dpToPx(4));
                UiUtils.layoutAt(deleteButton, getMeasuredWidth() - UiUtils.dpToPx(12) - deleteButton.getMeasuredWidth(), 0);
            } else {
                UiUtils.layoutAt(cardBackground, UiUtils.dpToPx(16), UiUtils.dpToPx(4));
                UiUtils.layoutAt(doneButton, cardBackground.getRight() - doneButton.getMeasuredWidth() - UiUtils.dpToPx(4), cardBackground.getTop() + UiUtils.dpToPx(4));
                UiUtils.layoutAt(dividerView, UiUtils.dpToPx(17), UiUtils.dpToPx(5));
                UiUtils.layoutAt(loadingView, UiUtils.dpToPx(17), UiUtils.dpToPx(5));
                UiUtils.layoutAt(linkIcon, UiUtils.dpToPx(28), UiUtils.dpToPx(4) + (cardBackground.getMeasuredHeight() - linkIcon.getMeasuredHeight()) / 2);
                UiUtils.layoutAt(urlInput, dividerView.getRight(), UiUtils.dpToPx(4));
                UiUtils.layoutAt(deleteButton, getMeasuredWidth() - UiUtils.dpToPx(12) - deleteButton.getMeasuredWidth(), 0);
            }
        }
    }

    /**
     * Grid of picked files, three per row, ending with an add tile. files is kept in the same
     * order as the tile children, which the delete listener relies on when it removes by child
     * index.
     */
    class FileArea extends ViewGroup {
        private ArrayList<UgcFile> files = new ArrayList<>();
        private int spacing = UiUtils.dpToPx(2);
        private final ImageView addIcon;
        private final ImageUploadView addButton;

        public FileArea(Context context) {
            super(context);
            addIcon = new ImageView(context);
            addIcon.setImageResource(R.drawable.group_add);

            addButton = new ImageUploadView(context);
            addButton.setProgressVisible(false);
            addButton.getDeleteBtn().setVisibility(View.GONE);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickGuard.hideKeyboard(v);
                    pickFile();
                }
            });
            addButton.addView(addIcon);
            addView(addButton);
        }

        /**
         * Picks one file, up to 10 across the editor. Both storage permissions must be granted;
         * otherwise they are requested and nothing else happens, so the user has to tap again. A
         * picked path becomes a file entry with its size, the current user, the current time and a
         * name and type taken from the path.
         */
        public void pickFile() {
            if (getFileCount() >= 10) {
                TalkUiManager.getInstance().showResultToast("图片不能再多了");
                return;
            }
            contentType = 1;
            if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                FileChooser.openFileChooser(new ResultCallback<String>() {
                    @Override
                    public void onResult(String path) {
                        if (path != null) {
                            UgcFile fileData = new UgcFile();
                            UgcFile.FileInfo info = new UgcFile.FileInfo();
                            File file = new File(path);
                            info.label = path;
                            info.size = file.length();
                            info.publisherUid = AppSettings.getUid();
                            info.uploadTime = System.currentTimeMillis();
                            // "/sdcard/doc/report.final.pdf" gives file name "report.final.pdf"
                            // and type "pdf"; a name without a dot gets type "unknown".
                            info.fileName = path.substring(path.lastIndexOf(File.separator) + 1);
                            if (info.fileName.contains(".")) {
                                info.fileType = info.fileName.substring(info.fileName.lastIndexOf(".") + 1);
                            } else {
                                info.fileType = "unknown";
                            }
                            fileData.info = info;
                            files.add(fileData);
                            addFile(fileData);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            }
        }

        public boolean hasPermission(@NonNull String permission) {
            return ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * True when every file has an uploaded url; an empty list is also true.
         */
        public boolean allUploaded() {
            for (int i = 0; i < files.size(); i++) {
                if (StringUtils.isEmpty(files.get(i).fileUrl)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Serializes each file as JSON text joined by "||", so every file becomes its own piece of
         * the raw body. Files loaded from existing data have no info and only write "src"; picked
         * files also write upload time, name, publisher, type "file", size and file type.
         */
        public String serialize() {
            if (files.size() == 0) {
                return "";
            }
            String value = "";
            for (int i = 0; i < files.size(); i++) {
                UgcFile data = files.get(i);
                if (data.info == null) {
                    value += "{\"src\": \"" + data.fileUrl + "\"}";
                } else {
                    value += "{\"src\": \"" + data.fileUrl + "\", \"uploadTime\": " + data.info.uploadTime + ", \"fileName\": \"" + data.info.fileName
                            + "\", \"publisherUid\": " + data.info.publisherUid + ", \"type\": \"file\", \"size\": " + data.info.size
                            + ", \"fileType\": \"" + data.info.fileType + "\"}";
                }
                if (i < files.size() - 1) {
                    value += "||";
                }
            }
            return value;
        }

        public ArrayList<UgcFile> getFiles() {
            return files;
        }

        /**
         * Adds a tile for data, which the caller has already appended to files. The tile goes
         * before the last child, the add tile. On the first file the area attaches itself: a
         * trailing empty text area is replaced by this area plus a new empty text area after it,
         * and the list scrolls down.
         */
        public void addFile(UgcFile data) {
            if (getFileCount() >= 10) {
                TalkUiManager.getInstance().showResultToast("图片不能再多了");
                return;
            }
            final FileUploadView fileView = new FileUploadView(getContext());
            fileView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(v);
                    return true;
                }
            });
            fileView.setFileData(data);
            fileView.setDeleteListener(new ErrorCallback() {
                @Override
                public void onError(Exception error) {
                    // Tiles and entries share positions, so the tile's child index is also its
                    // index in files.
                    int index = indexOfChild(fileView);
                    files.remove(index);
                    UiUtils.detachFromParent(fileView);
                    refreshAddButton();
                }
            });
            fileView.setUploadFinishListener(new ErrorCallback() {
                @Override
                public void onError(Exception error) {
                    refreshSendState();
                }
            });
            addView(fileView, Math.max(0, getChildCount() - 1));
            if (getParent() == null) {
                View last = getLastArea();
                if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                    areaLayout.removeView(last);
                }
                areaLayout.addView(this, getInsertIndex(), areaLayoutParams);
                areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
                scrollToBottom();
            }
            refreshAddButton();
            refreshSendState();
        }

        /**
         * The add icon shows for 1 to 8 files and hides at 0 or at 9 and more. An area left with
         * no files removes itself.
         */
        public void refreshAddButton() {
            if (files.size() < 9 && files.size() != 0) {
                addIcon.setVisibility(View.VISIBLE);
            } else {
                addIcon.setVisibility(View.GONE);
            }
            if (files.size() == 0) {
                removeArea(this);
            }
            refreshSendState();
        }

        /**
         * Each path is already a remote url, so these entries count as uploaded.
         */
        public void addPaths(ArrayList<String> value) {
            for (int i = 0; i < value.size(); i++) {
                String path = value.get(i);
                UgcFile data = new UgcFile();
                files.add(data);
                data.fileUrl = path;
                addFile(data);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int itemWidth = (width - UiUtils.dpToPx(32) - spacing * 2) / 3;
            UiUtils.measureExact(addIcon, itemWidth, itemWidth);
            int count = getChildCount();
            if (count > 9) {
                count = 9;
            }
            for (int i = 0; i < count; i++) {
                UiUtils.measureExact(getChildAt(i), itemWidth, itemWidth);
            }
            int rowNum = IntMath.divideCeil(count, 3);
            setMeasuredDimension(width, (rowNum - 1) * spacing + rowNum * itemWidth);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();
            if (count > 9) {
                count = 9;
            }
            for (int i = 0; i < count; i++) {
                int colIndex = IntMath.remainder(i, 3);
                int rowIndex = IntMath.quotient(i, 3);
                View child = getChildAt(i);
                UiUtils.layoutAt(child, UiUtils.dpToPx(16) + (child.getMeasuredWidth() + spacing) * colIndex, (child.getMeasuredHeight() + spacing) * rowIndex);
            }
            int left = (addButton.getMeasuredWidth() - addIcon.getMeasuredWidth()) / 2;
            int top = (addButton.getMeasuredHeight() - addIcon.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(addIcon, left, top);
        }
    }

    /**
     * Grid of picked or loaded images, three per row, ending with an add tile. images is kept in
     * the same order as the tile children, which the delete listener relies on.
     */
    class ImageArea extends ViewGroup {
        private ArrayList<UploadData> images = new ArrayList<>();
        private int spacing = UiUtils.dpToPx(2);
        private final ImageView addIcon;
        private final ImageUploadView addButton;

        public ImageArea(Context context) {
            super(context);
            addIcon = new ImageView(context);
            addIcon.setImageResource(R.drawable.group_add);

            addButton = new ImageUploadView(context);
            addButton.setProgressVisible(false);
            addButton.getDeleteBtn().setVisibility(View.GONE);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickGuard.hideKeyboard(v);
                    pickImages();
                }
            });
            addButton.addView(addIcon);
            addView(addButton);
        }

        /**
         * Opens the image picker in limited mode and marks this area as the one waiting for the
         * result, which returns through onEvent. The limit is 10 minus this area's children, add
         * tile included: 3 images give a limit of 6. Without camera permission, camera and storage
         * permissions are requested instead and the user has to tap again.
         */
        public void pickImages() {
            if (getImageCount() >= 10) {
                TalkUiManager.getInstance().showResultToast("图片不能再多了");
                return;
            }
            contentType = 1;
            pendingImageArea = this;
            if (!hasPermission(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            } else {
                int limit = 10 - getChildCount();
                Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                intent.putExtra("type", WaPictureSelectActivity.MODE_LIMITED_PICK);
                intent.putExtra("limit", limit);
                ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.MODE_LIMITED_PICK);
            }
        }

        public boolean hasPermission(@NonNull String permission) {
            return ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Checks every child except the last, which is the add tile.
         */
        public boolean hasUploading() {
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                if ((child instanceof ImageUploadView) && ((ImageUploadView) child).isUploading()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when every image has a url; an empty area is also true.
         */
        public boolean allUploaded() {
            for (int i = 0; i < images.size(); i++) {
                if (StringUtils.isEmpty(images.get(i).url)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Serializes each image as JSON text joined by "||"; images with local data also write
         * width and height, and url-only images write just "src".
         */
        public String serialize() {
            if (images.size() == 0) {
                return "";
            }
            String value = "";
            for (int i = 0; i < images.size(); i++) {
                UploadData data = images.get(i);
                if (data.image == null) {
                    value += "{\"src\": \"" + data.url + "\"}";
                } else {
                    value += "{\"src\": \"" + data.url + "\", \"width\": " + data.image.width + ", \"height\": " + data.image.height + "}";
                }
                if (i < images.size() - 1) {
                    value += "||";
                }
            }
            return value;
        }

        public ArrayList<UploadData> getImages() {
            return images;
        }

        /**
         * Adds an image that already has a url, so it counts as uploaded.
         */
        public void addUrl(String url) {
            UploadData data = new UploadData();
            data.url = url;
            images.add(data);
            addImage(data);
        }

        /**
         * Rejects an image that would take the editor past 10. Attached areas are already included
         * in getImageCount; before its first image is added this area is not attached yet, so its
         * own list, which already holds data, is added to the count. With 8 images elsewhere and a
         * detached area holding 3, the total is 11 and the third is removed again.
         */
        public void addImage(UploadData data) {
            if (getImageCount() + (getParent() == null ? images.size() : 0) > 10) {
                images.remove(data);
                TalkUiManager.getInstance().showResultToast("图片不能再多了");
                return;
            }
            final ImageUploadView imageView = new ImageUploadView(getContext());
            imageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAreaMenu(ImageArea.this);
                    return true;
                }
            });
            imageView.setData(data);
            imageView.setDeleteListener(new ErrorCallback() {
                @Override
                public void onError(Exception error) {
                    int index = indexOfChild(imageView);
                    images.remove(index);
                    UiUtils.detachFromParent(imageView);
                    refreshAddButton();
                }
            });
            imageView.setUploadFinishListener(new ErrorCallback() {
                @Override
                public void onError(Exception error) {
                    refreshSendState();
                }
            });
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an image opens a viewer over every image in the editor, in screen
                    // order, using the url when present and the local path otherwise; the viewer
                    // starts at the tapped one.
                    ArrayList<String> urls = new ArrayList<>();
                    int startIndex = 0;
                    for (int i = 0; i < areaLayout.getChildCount(); i++) {
                        View sitem = areaLayout.getChildAt(i);
                        if (sitem instanceof ImageArea) {
                            for (UploadData sdata : ((ImageArea) sitem).getImages()) {
                                if (StringUtils.isNotEmpty(sdata.url)) {
                                    urls.add(sdata.url);
                                } else if (sdata.image != null) {
                                    urls.add(sdata.image.path);
                                }
                                if (sdata == imageView.getData()) {
                                    startIndex = urls.size() - 1;
                                }
                            }
                        }
                    }
                    ShareManager.getInstance().showImageList(urls, startIndex);
                }
            });
            // New tiles go before the add tile. The first image attaches the area: a trailing
            // empty text area is replaced by this area plus a new empty text area after it.
            addView(imageView, Math.max(0, getChildCount() - 1));
            if (getParent() == null) {
                View last = getLastArea();
                if ((last instanceof TextArea) && ((TextArea) last).getText().isEmpty()) {
                    areaLayout.removeView(last);
                }
                areaLayout.addView(this, getInsertIndex(), areaLayoutParams);
                areaLayout.addView(new TextArea(getContext()), areaLayoutParams);
                scrollToBottom();
            }
            refreshAddButton();
            refreshSendState();
        }

        /**
         * The add icon shows for 1 to 8 images; an area left empty removes itself.
         */
        public void refreshAddButton() {
            if (images.size() < 9 && images.size() != 0) {
                addIcon.setVisibility(View.VISIBLE);
            } else {
                addIcon.setVisibility(View.GONE);
            }
            if (images.size() == 0) {
                removeArea(this);
            }
            refreshSendState();
        }

        /**
         * Adds picked items in order: paths starting with "http" are already remote and become
         * urls, and any other path keeps the item itself.
         */
        public void addItems(ArrayList items) {
            for (int i = 0; i < items.size(); i++) {
                ImageItem item = (ImageItem) items.get(i);
                UploadData data = new UploadData();
                images.add(data);
                if (item.path != null && item.path.startsWith("http")) {
                    data.url = item.path;
                } else {
                    data.image = item;
                }
                addImage(data);
            }
        }

        public void addUrls(ArrayList<String> value) {
            for (int i = 0; i < value.size(); i++) {
                String url = value.get(i);
                UploadData data = new UploadData();
                images.add(data);
                data.url = url;
                addImage(data);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int image_width = (width - UiUtils.dpToPx(32) - spacing * 2) / 3;
            UiUtils.measureExact(addIcon, image_width, image_width);
            int count = getChildCount();
            if (count > 9) {
                count = 9;
            }
            for (int i = 0; i < count; i++) {
                UiUtils.measureExact(getChildAt(i), image_width, image_width);
            }
            int rowNum = IntMath.divideCeil(count, 3);
            setMeasuredDimension(width, (rowNum - 1) * spacing + rowNum * image_width);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();
            if (count > 9) {
                count = 9;
            }
            for (int i = 0; i < count; i++) {
                int colIndex = IntMath.remainder(i, 3);
                int rowIndex = IntMath.quotient(i, 3);
                View child = getChildAt(i);
                UiUtils.layoutAt(child, UiUtils.dpToPx(16) + (child.getMeasuredWidth() + spacing) * colIndex, (child.getMeasuredHeight() + spacing) * rowIndex);
            }
            int left = (addButton.getMeasuredWidth() - addIcon.getMeasuredWidth()) / 2;
            int top = (addButton.getMeasuredHeight() - addIcon.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(addIcon, left, top);
        }
    }
}
