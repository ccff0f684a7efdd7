/*
 * Builds a full-screen form that either creates a new fans group or edits an existing one,
 * covering avatar, banner background, name, description, visibility and a join cipher. The outer
 * view owns the shared state (text values, visibility code, agreement flags) and lays out a
 * banner, title bar, scrolling ContentView and bottom submit button. The nested AvatarView and
 * FormView write into that state and call updateSubmitState, which enables or greys out the
 * button. Image taps launch a picture picker, and images delivered to onEvent are compressed,
 * uploaded and applied by URL. Submit goes to createGroup or updateGroup depending on whether a
 * group was passed in.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.StringUtils;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BusListener;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.CompressCallback;
import unnamed.Compressor;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.EventCenter;
import com.bumptech.glide.Glide;
import unnamed.ItemInfo;
import unnamed.MediaUploader;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;
import unnamed.ViewMarginHelper;

import zmcn.fenbedex.zm.R;

/**
 * Root FrameLayout that sizes and positions its five direct children by hand in onMeasure and
 * onLayout rather than through layout params. Whether groupInfo is null decides create versus edit
 * mode throughout.
 */
public class GroupEditView extends FrameLayout implements BusListener {

    private TitleBar2 titleBar;

    private ScrollView scrollView;
    private AvatarView avatarView;
    private FormView formView;
    private ContentView contentView;
    private Button submitButton;
    private ImageView backgroundImage;
    private View backgroundPicker;
    /**
     * Optional header that is refreshed with the edited group after a successful update; it may
     * stay null.
     */
    private WaFansGroupHeaderView headerView;

    /**
     * Null in create mode; in edit mode it is the group being edited, and it is mutated in place
     * after a successful update.
     */
    private FansGroup groupInfo;
    /**
     * Holds the raw background URL, possibly empty, while the banner may be showing a default
     * image instead; an empty value here means no custom background was chosen.
     */
    private String groupBackground;
    /**
     * Kept in sync with the name field by its text watcher so updateSubmitState can test it, and
     * re-read from the field on submit.
     */
    private String groupName;
    private String groupDescription;
    private String groupPassword;
    /**
     * One of PUBLIC, PRIVATE or INVISIBLE, written by the visibility radio listener and sent as-is
     * to the create and update calls.
     */
    private String visibility = "PUBLIC";

    /**
     * Both flags start true to match the selected check drawables set initially; clearing either
     * one disables submit.
     */
    private boolean agreeUserProtocol = true;
    private boolean agreePrivacy = true;

    /**
     * Sizes are converted from dp once per instance; padding also drives the horizontal insets and
     * the check-box size inside FormView.
     */
    private int padding = UiUtils.dpToPx(16);
    private int bannerHeight = UiUtils.dpToPx(180);
    private int smallPadding = UiUtils.dpToPx(32);
    private int avatarSize = UiUtils.dpToPx(70);
    private int ringSize = UiUtils.dpToPx(30);
    private int pickerSize = UiUtils.dpToPx(56);
    private int topOffset = UiUtils.dpToPx(26);
    private int textMargin = UiUtils.dpToPx(20);
    private int editHeight = UiUtils.dpToPx(36);
    private int descriptionHeight = UiUtils.dpToPx(100);
    private int agreementHeight = UiUtils.dpToPx(18);
    private int privacyHeight = UiUtils.dpToPx(18);
    private int warnHeight = UiUtils.dpToPx(50);
    private int buttonHeight = UiUtils.dpToPx(48);

    /**
     * Creates the form in create mode; initViews must run before anything touches titleBar,
     * contentView or submitButton.
     */
    public GroupEditView(@NonNull Context context) {
        super(context);

        initViews(context);

        setBackgroundColor(Color.WHITE);
    }

    /**
     * Edit-mode constructor: builds every view through the base constructor first, then fills them
     * from the group.
     */
    public GroupEditView(Context context, FansGroup group) {
        this(context);

        this.groupInfo = group;

        if (groupInfo != null) {
            titleBar.setTitle("修改圈子资料");
            // Binding sets the name text, whose watcher calls updateSubmitState; submitButton
            // already exists at this point, so the button is enabled or greyed for the loaded
            // name.
            contentView.bindGroup(groupInfo);
            submitButton.setText("修改");
            setGroupBackground(groupInfo.background);

            // The cipher is fetched only for invisible groups; bindGroup has already selected the
            // private option, which made the cipher field visible, so setCipher will accept the
            // result.
            if (groupInfo.isInvisible()) {
                getGroupCipher();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so registration with the bus lasts
        // exactly as long as the window attachment.
        EventCenter.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventCenter.getInstance().removeListener(this);
    }

    /**
     * Adds children in drawing order: banner image at the bottom, then title bar, background
     * picker, scroll view and submit button on top. ContentView, and with it FormView, is built
     * before submitButton exists, which is why updateSubmitState tolerates a null button.
     */
    private void initViews(Context context) {
        backgroundImage = new ImageView(context);
        backgroundImage.setImageResource(R.drawable.add_fans_group_bg);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundImage);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("创建圈子");
        // Fully transparent title bar with a white arrow and title, so the banner image shows
        // through behind it.
        titleBar.setBgAlpha(0.0f);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        addView(titleBar);

        backgroundPicker = new View(context);
        backgroundPicker.setBackgroundResource(R.drawable.set_background);
        backgroundPicker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera grant alone decides; when it is missing, camera and storage are
                // requested together under request code 8 and the picker is not opened on this
                // tap.
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(((Activity) getContext()), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                } else {
                    Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                    // MODE_FEED_IMAGE serves as both the picker type extra and the request code;
                    // onEvent uses the same constant to apply the uploaded URL as the background.
                    intent.putExtra("type", WaPictureSelectActivity.MODE_FEED_IMAGE);
                    ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.MODE_FEED_IMAGE);
                }
            }
        });
        addView(backgroundPicker);

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentView = new ContentView(context);
        scrollView.addView(contentView);

        submitButton = new Button(context);
        submitButton.setText("创建");
        // Starts grey; from then on the colour and enabled state are set by updateSubmitState.
        submitButton.setBackgroundColor(0xffe5e5e5);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setTextSize(16f);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button creates or updates depending on whether a group was supplied to
                // the constructor.
                if (groupInfo != null) {
                    updateGroup();
                } else {
                    createGroup();
                }
            }
        });
        addView(submitButton);
    }

    /**
     * Asks the server for the existing join cipher and pushes its visibility_code value into the
     * form; a null result leaves the field untouched.
     */
    private void getGroupCipher() {
        FansGroupManager.fetchCipher(groupInfo.groupId, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                if (null != result) {
                    formView.setCipher(result.optString("visibility_code"));
                }
            }
        });
    }

    /**
     * Stores the URL first, even when empty, so submit sends only a user-chosen background; the
     * banner itself falls back to a default image URL when the value is empty.
     */
    public void setGroupBackground(String url) {
        this.groupBackground = url;
        if (StringUtils.isEmpty(url)) url = "https://image.cdn.example/default/fans_groupo_default_bg.png";
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
        // Skips the Glide load when the host context is already destroyed, though the field above
        // has still been updated.
        if (ClickGuard.isContextDestroyed(getContext())) return;
        Glide.with(getContext()).load(url).apply(options).into(backgroundImage);
    }

    /**
     * Enables the button only when the name is non-empty, both agreements are ticked and, for any
     * visibility other than PUBLIC, the trimmed cipher is non-empty. Example: PRIVATE with a
     * cipher of three spaces trims to empty, so the button stays grey and disabled.
     */
    private void updateSubmitState() {
        // Null while FormView's constructor runs, because its initial setChecked fires the radio
        // listener before initViews has created the button.
        if (submitButton == null) return;
        if (StringUtils.isEmpty(groupName) || !agreeUserProtocol || !agreePrivacy) {
            submitButton.setBackgroundColor(0xffe5e5e5);
            submitButton.setEnabled(false);
        } else {
            // Reached only after the name and agreement checks pass; formView is assigned by then,
            // because the earlier null-button case has already returned.
            if (!"PUBLIC".equals(visibility) && formView.getCipher().trim().isEmpty()) {
                submitButton.setBackgroundColor(0xffe5e5e5);
                submitButton.setEnabled(false);
                return;
            }

            submitButton.setBackgroundColor(0xff117bfd);
            submitButton.setEnabled(true);
        }
    }

    /**
     * Pre-fills the name field; its text watcher then updates groupName and the submit state.
     */
    public void setFansGroupName(String fansGroupName) {
        formView.setGroupName(fansGroupName);
    }


    /* 创建圈子 */
    private void createGroup() {
        // Copies the current field values into the shared fields and sends a create request; the
        // cipher is read whatever the visibility. An empty name returns silently, which also
        // covers a tap while the button is still in its default enabled state before
        // updateSubmitState first runs.
        groupName = formView.getGroupName();
        groupDescription = formView.getDescription();
        groupPassword = formView.getCipher();

        if (StringUtils.isEmpty(groupName)) {
            return;
        }

        // The avatar is whatever AvatarView holds, which in create mode defaults to a randomly
        // chosen preset URL; the background may be null or empty when none was picked.
        FansGroupManager.getInstance().createGroup(contentView.getAvatarUrl(), groupBackground, groupName, groupDescription, visibility, groupPassword, new ResultCallback() {
            @Override
            public void onResult(final Object result) {
                // The callback result is untyped: null means failure, a String is a server message
                // to show, an object whose class is exactly FansGroup is the created group
                // (subclasses fall to the last branch), and any other object is treated as a
                // submitted application.
                if (result == null) {
                    TalkUiManager.getInstance().showRedToast("创建失败，稍后重试");
                } else if (result instanceof String) {
                    TalkUiManager.getInstance().showResultToast((String) result);
                } else if (result.getClass().equals(FansGroup.class)) {
                    // Closes this screen, marks the new group for quick join, and opens it 500 ms
                    // later through the UI manager's delayed task instead of immediately.
                    TalkUiManager.getInstance().dismissCurrent();
                    FansGroupManager.getInstance().addQuickJoin(((FansGroup) result).groupId);
                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            FansGroup group = (FansGroup) result;
                            FansGroupManager.getInstance().openGroupByIdDefault(getContext(), group.groupId);
                        }
                    }, 500);
                } else {
                    TalkUiManager.getInstance().showResultToast("申请已提交");
                }
            }
        });
    }

    /**
     * Rebuilds the payload from the form, falling back to the stored group's avatar and background
     * where the form has none, and sends it with the group id. On err_code 0 the local groupInfo
     * is patched and the screen closed; otherwise the server's err_msg is shown.
     */
    private void updateGroup() {
        groupName = formView.getGroupName();
        groupDescription = formView.getDescription();
        // For a public group the cipher sent is an empty string.
        if (!"PUBLIC".equals(visibility)) {
            groupPassword = formView.getCipher();
        } else {
            groupPassword = "";
        }

        if (StringUtils.isEmpty(groupName)) {
            return;
        }

        String avatar = contentView.getAvatarUrl();
        avatar = TextUtils.isEmpty(avatar) ? groupInfo.avatar : avatar;

        // Writes the fallback into the field itself, so the group record patched below receives
        // the old background instead of an empty one.
        if (TextUtils.isEmpty(groupBackground)) {
            groupBackground = groupInfo.background;
        }

        FansGroupManager.getInstance().updateGroup(groupInfo.groupId, avatar, groupBackground, groupName, groupDescription, visibility, groupPassword, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                // A null response means the request failed; a red toast is shown and the form
                // stays open.
                if (result == null) {
                    TalkUiManager.getInstance().showRedToast("修改失败，稍后重试");
                    return;
                }

                try {
                    // getInt and getString throw JSONException when the key is missing or not
                    // convertible; the catch below only prints the trace, so no toast appears in
                    // that case.
                    int err_code = result.getInt("err_code");

                    if (err_code == 0) {
                        // Mirrors the submitted values into the in-memory group so the header view
                        // updated below receives them.
                        groupInfo.name = groupName;
                        groupInfo.description = groupDescription;
                        groupInfo.avatar = contentView.getAvatarUrl();
                        groupInfo.background = groupBackground;
                        groupInfo.visibleState = visibility;

                        TalkUiManager.getInstance().showDarkToast("修改成功");
                        TalkUiManager.getInstance().dismissCurrent();

                        // Refreshes the main view and resets the manager's current-group state
                        // after the edit.
                        TalkUiManager.getInstance().container.getMainView().refresh();
                        FansGroupManager.getInstance().resetCurrentGroup();

                        if (headerView != null) {
                            headerView.updateGroup(groupInfo);
                        }

                    } else {
                        String err_msg = result.getString("err_msg");
                        TalkUiManager.getInstance().showRedToast(err_msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * True only when the permission is currently granted to this view's context.
     */
    private boolean hasPermission(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void setFansGroupHeaderView(WaFansGroupHeaderView headerView) {
        this.headerView = headerView;
    }

    /**
     * Measures children in a fixed order: titleBar comes first because the scroll view's height,
     * and ContentView's avatar area inside it, both read its measured height. Example at density
     * 1: a 1000 px tall view with a 64 px title bar and a 48 px button gives the scroll view 1000
     * - 48 - 64 = 888 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, width, 0);
        UiUtils.measureExact(backgroundPicker, pickerSize, topOffset);
        // The banner extends under the status bar, so its height is bannerHeight plus the status
        // bar height.
        UiUtils.measureExact(backgroundImage, width, bannerHeight + UiUtils.getStatusBarHeight());
        UiUtils.measureExact(scrollView, width, height - buttonHeight - titleBar.getMeasuredHeight());
        UiUtils.measureExact(submitButton, width, buttonHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Banner and title bar both start at the top; the scroll view begins just below the title
        // bar, and the button is pinned to the bottom edge.
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(backgroundImage, 0, 0);
        // Right-aligns the picker inside the padding and centres it vertically in the part of the
        // title bar below the status bar. Example: title 100, status bar 24, topOffset 26 gives
        // 100 - (100 - 24 - 26) / 2 - 26 = 49, whose centre 62 lies midway between 24 and 100.
        UiUtils.layoutAt(backgroundPicker, getMeasuredWidth() - padding - pickerSize, titleBar.getMeasuredHeight() - (titleBar.getMeasuredHeight() - UiUtils.getStatusBarHeight() - topOffset) / 2 - topOffset);
        UiUtils.layoutAt(scrollView, 0, titleBar.getMeasuredHeight());
        UiUtils.layoutAt(submitButton, 0, getMeasuredHeight() - buttonHeight);
    }

    /**
     * Scrolling content: the avatar area stacked above the form. Its constructor assigns the outer
     * avatarView and formView fields, so those fields stay null until initViews reaches it.
     */
    class ContentView extends FrameLayout {

        public ContentView(@NonNull Context context) {
            super(context);

            avatarView = new AvatarView(context);
            addView(avatarView);

            formView = new FormView(context);
            addView(formView);
        }

        public String getAvatarUrl() {
            return avatarView.getAvatarUrl();
        }

        /**
         * Ignores null; otherwise loads the group's avatar and fills the form.
         */
        public void bindGroup(FansGroup info) {
            if (info != null) {
                avatarView.setAvatarUrl(info.avatar);
                formView.bindGroup(info);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The avatar area is as tall as the banner minus the title bar, which relies on the
            // outer onMeasure having measured titleBar first. Example at density 1: 180 - 64 = 116
            // px.
            UiUtils.measureExact(avatarView, width, bannerHeight - titleBar.getMeasuredHeight());
            UiUtils.measureExact(formView, width, 0);

            // Total height is the sum of both children, and this is the extent the ScrollView
            // scrolls over.
            setMeasuredDimension(width, avatarView.getMeasuredHeight() + formView.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int startX = 0;
            int startY = 0;

            UiUtils.layoutAt(avatarView, startX, startY);
            startY += avatarView.getMeasuredHeight();

            UiUtils.layoutAt(formView, startX, startY);
        }
    }

    /**
     * Avatar area: a full-size transparent tap target for choosing the background, with the round
     * avatar centred on top and a small ring at the avatar's bottom-right corner.
     */
    class AvatarView extends FrameLayout {
        private ImageView avatarImage;
        private View avatarRing;
        /**
         * Separate from the outer class's backgroundPicker field of the same name, which it
         * shadows inside this class.
         */
        private ImageView backgroundPicker;
        private String avatarUrl;

        public AvatarView(@NonNull Context context) {
            super(context);

            // Added first so the avatar image, added later, sits above it and gets taps inside its
            // own bounds; taps elsewhere in the area open the background picker.
            backgroundPicker = new ImageView(context);
            backgroundPicker.setBackground(null);
            backgroundPicker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(((Activity) getContext()), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                    } else {
                        Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                        intent.putExtra("type", WaPictureSelectActivity.MODE_FEED_IMAGE);
                        ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.MODE_FEED_IMAGE);
                    }
                }
            });
            addView(backgroundPicker);

            avatarImage = new ImageView(context);
            // Uses MODE_GROUP_AVATAR as both type and request code, so onEvent routes the uploaded
            // URL to the avatar instead of the background.
            avatarImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(((Activity) getContext()), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                    } else {
                        Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                        intent.putExtra("type", WaPictureSelectActivity.MODE_GROUP_AVATAR);
                        ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.MODE_GROUP_AVATAR);
                    }
                }
            });

            // Create mode starts with one of several preset avatar URLs chosen by
            // ClickGuard.randomInt. This call must follow the creation of avatarImage because
            // setAvatarUrl loads into it; edit mode replaces the URL through bindGroup.
            setAvatarUrl("https://image.cdn.example/default_group_avatar_" + ClickGuard.randomInt(1, 5) + ".png");
            addView(avatarImage);

            avatarRing = new View(context);
            avatarRing.setBackgroundResource(R.drawable.set_avatar);
            addView(avatarRing);
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        /**
         * Stores the URL before the destroyed-context check, so getAvatarUrl returns it even if no
         * image is loaded; the image is cropped to a circle of avatarSize and shows a placeholder
         * while loading.
         */
        public void setAvatarUrl(String url) {
            this.avatarUrl = url;
            CircleCropTransformation circle = new CircleCropTransformation(WaApplication.appContext, avatarSize);
            RequestOptions options = new RequestOptions().placeholder(R.drawable.group_default_avatar).diskCacheStrategy(DiskCacheStrategy.ALL).transform(circle);
            if (ClickGuard.isContextDestroyed(getContext())) return;
            Glide.with(getContext()).load(url).apply(options).into(avatarImage);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The background tap target fills the whole area, while the avatar and ring get fixed
            // square sizes.
            UiUtils.measureExact(backgroundPicker, width, height);
            UiUtils.measureExact(avatarImage, avatarSize, avatarSize);
            UiUtils.measureExact(avatarRing, ringSize, ringSize);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(backgroundPicker, 0, 0);

            // Centres the avatar; the ring's top-left is offset by avatarSize - ringSize so the
            // two bottom-right corners coincide. Example at density 1: 70 - 30 = 40 px right and
            // down from the avatar's corner.
            int startX = (getMeasuredWidth() - avatarSize) / 2;
            int startY = (getMeasuredHeight() - avatarSize) / 2;

            UiUtils.layoutAt(avatarImage, startX, startY);
            UiUtils.layoutAt(avatarRing, startX + avatarSize - ringSize, startY + avatarSize - ringSize);
        }
    }

    /**
     * Input form. Each of its text watchers, radio listener and check toggles writes to the outer
     * class's shared state and calls updateSubmitState; child positions are computed by hand from
     * margins stored in sizeHelper.
     */
    class FormView extends FrameLayout {
        private EditText groupNameInput;
        private EditText descriptionInput;
        private RadioGroup visibilityGroup;
        private RadioButton publicOption;
        private RadioButton protectedOption;
        private RadioButton privateOption;
        private TextView visibilityHint;
        private EditText cipherInput;

        private View agreeUserCheck;
        private TextView userAgreementText;

        private View agreePrivacyCheck;
        private TextView privacyText;

        private TextView warnText;

        /**
         * Records per-view margins and a shared spacing that onMeasure and onLayout read back when
         * positioning children.
         */
        private ViewMarginHelper sizeHelper = new ViewMarginHelper();


        public FormView(@NonNull Context context) {
            super(context);

            sizeHelper.setSpacing(UiUtils.getDefaultPadding());

            groupNameInput = new EditText(context);
            groupNameInput.setHint("设置圈子名称");
            groupNameInput.setBackground(null);
            groupNameInput.setBackgroundResource(R.drawable.add_fans_group_edit_bg);
            groupNameInput.setHintTextColor(0xffa6a6a6);
            groupNameInput.setSingleLine(true);
            groupNameInput.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
            groupNameInput.setTextSize(14f);
            // Only afterTextChanged does work; it keeps groupName current on every edit so the
            // submit state follows the typed name.
            groupNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    groupName = s.toString();
                    updateSubmitState();
                }
            });
            sizeHelper.setTopMargin(groupNameInput, UiUtils.getDefaultPadding());
            sizeHelper.setBottomMargin(groupNameInput, UiUtils.getDefaultPadding());
            addView(groupNameInput);

            descriptionInput = new EditText(context);
            descriptionInput.setHint("圈子介绍");
            descriptionInput.setBackground(null);
            descriptionInput.setBackgroundResource(R.drawable.add_fans_group_edit_bg);
            descriptionInput.setHintTextColor(0xffa6a6a6);
            descriptionInput.setGravity(Gravity.TOP);
            descriptionInput.setMinLines(5);
            descriptionInput.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
            descriptionInput.setTextSize(14f);
            addView(descriptionInput);
            sizeHelper.setBottomMargin(descriptionInput, UiUtils.getDefaultPadding());

            visibilityGroup = new RadioGroup(getContext());
            visibilityGroup.setOrientation(LinearLayout.HORIZONTAL);
            // Maps the checked button to the visibility code (rb_public to PUBLIC, rb_protected to
            // PRIVATE, any other id to INVISIBLE), updates the hint and shows the cipher field for
            // non-public options. requestLayout is needed because FormView's measured height
            // depends on whether the cipher field is visible.
            visibilityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rb_public) {
                        visibility = "PUBLIC";
                        visibilityHint.setText("大家都可以加入进来");
                        cipherInput.setVisibility(View.INVISIBLE);
                    } else if (checkedId == R.id.rb_protected){
                        visibility = "PRIVATE";
                        visibilityHint.setText("仅圈内的帖子可见，但是加入需要暗号");
                        cipherInput.setVisibility(VISIBLE);
                    } else {
                        visibility = "INVISIBLE";
                        visibilityHint.setText("加入需要暗号，帖子不可见，不会被推荐");
                        cipherInput.setVisibility(VISIBLE);
                    }

                    FormView.this.requestLayout();
                    updateSubmitState();
                }
            });
            addView(visibilityGroup);
            sizeHelper.setBottomMargin(visibilityGroup, UiUtils.dpToPx(10));

            // Applied to the second and third radio buttons to give a left gap between options;
            // the first is added without it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = UiUtils.dpToPxRounded(20);

            publicOption = new RadioButton(getContext());
            publicOption.setId(R.id.rb_public);
            // The native radio circle is removed and a drawable is set on the left in its place.
            publicOption.setButtonDrawable(null);
            publicOption.setBackground(null);
            publicOption.setText("公开");
            publicOption.setTextColor(0xff808080);
            publicOption.setTextSize(14f);
            publicOption.setPadding(0, 0, UiUtils.dpToPx(20), 0);
            publicOption.setCompoundDrawablePadding(UiUtils.dpToPxRounded(8));
            publicOption.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fans_group_availability_checkable), null, null, null);
            visibilityGroup.addView(publicOption);

            protectedOption = new RadioButton(getContext());
            protectedOption.setBackground(null);
            protectedOption.setId(R.id.rb_protected);
            protectedOption.setButtonDrawable(null);
            protectedOption.setText("可见");
            protectedOption.setTextColor(0xff808080);
            protectedOption.setTextSize(14f);
            protectedOption.setPadding(0, 0, UiUtils.dpToPx(20), 0);
            protectedOption.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fans_group_availability_checkable), null, null, null);
            protectedOption.setCompoundDrawablePadding(UiUtils.dpToPxRounded(8));
            visibilityGroup.addView(protectedOption, params);

            privateOption = new RadioButton(getContext());
            privateOption.setId(R.id.rb_private);
            privateOption.setBackground(null);
            privateOption.setButtonDrawable(null);
            privateOption.setText("私密");
            privateOption.setTextColor(0xff808080);
            privateOption.setTextSize(14f);
            privateOption.setPadding(0 , 0, UiUtils.dpToPx(20), 0);
            privateOption.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fans_group_availability_checkable), null, null, null);
            privateOption.setCompoundDrawablePadding(UiUtils.dpToPxRounded(8));
            visibilityGroup.addView(privateOption, params);

            visibilityHint = new TextView(context);
            visibilityHint.setTextColor(0xffa6a6a6);
            addView(visibilityHint);

            cipherInput = new EditText(context);
            cipherInput.setHint("设置暗号（必填）");
            cipherInput.setBackground(null);
            cipherInput.setBackgroundResource(R.drawable.add_fans_group_edit_bg);
            cipherInput.setHintTextColor(0xffa6a6a6);
            cipherInput.setSingleLine(true);
            cipherInput.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
            cipherInput.setTextSize(14f);
            // Hidden until a non-public option is chosen; FormView's own measuring and layout test
            // only for VISIBLE, so INVISIBLE here and GONE in bindGroup are treated alike.
            cipherInput.setVisibility(INVISIBLE);

            // Re-evaluates submit on every change, since non-public groups need a non-blank
            // cipher.
            cipherInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateSubmitState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            addView(cipherInput);
            sizeHelper.setTopMargin(cipherInput, UiUtils.dpToPx(16));

            agreeUserCheck = new View(context);
            agreeUserCheck.setBackgroundResource(R.drawable.add_fans_group_select_agree);
            // Toggles the flag and swaps the drawable between selected and unselected;
            // agreePrivacyCheck below follows the same pattern for the second flag.
            agreeUserCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (agreeUserProtocol) {
                        agreeUserCheck.setBackgroundResource(R.drawable.add_fans_group_unselect_agree);
                        agreeUserProtocol = false;
                    } else {
                        agreeUserCheck.setBackgroundResource(R.drawable.add_fans_group_select_agree);
                        agreeUserProtocol = true;
                    }

                    updateSubmitState();
                }
            });
            addView(agreeUserCheck);

            userAgreementText = new TextView(context);
            SpannableString agreeText = new SpannableString("我已经阅读并同意聊点用户协议");
            ClickableSpan agreeSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openWebPage("file:///android_asset//userAgreement.html");
                }
            };
            // Characters from index 10 to the end form the tappable link to a bundled HTML asset,
            // with the colour span on the same range; an UnderlineSpan whose draw state clears
            // underlining covers index 7 to the end.
            agreeText.setSpan(agreeSpan, 10, agreeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            agreeText.setSpan(new ForegroundColorSpan(0xff6182ac), 10, agreeText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            agreeText.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 7, agreeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            userAgreementText.setText(agreeText);
            userAgreementText.setTextSize(12f);
            userAgreementText.setTextColor(0xff808080);
            userAgreementText.setPadding(0, 0, 0, 0);
            // LinkMovementMethod is what lets the ClickableSpans receive taps; without it the link
            // text would not respond.
            userAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
            addView(userAgreementText);

            agreePrivacyCheck = new View(context);
            agreePrivacyCheck.setBackgroundResource(R.drawable.add_fans_group_select_agree);
            agreePrivacyCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (agreePrivacy) {
                        agreePrivacyCheck.setBackgroundResource(R.drawable.add_fans_group_unselect_agree);
                        agreePrivacy = false;
                    } else {
                        agreePrivacyCheck.setBackgroundResource(R.drawable.add_fans_group_select_agree);
                        agreePrivacy = true;
                    }

                    updateSubmitState();
                }
            });
            addView(agreePrivacyCheck);

            privacyText = new TextView(context);
            SpannableString privacyContent = new SpannableString("我已经阅读聊点隐私权声明、知识产权声明、免责声明");
            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openWebPage("file:///android_asset//privacyRight.html");
                }
            };
            // Three links share one sentence, by character range: 7 to 12, 13 to 19, and 20 to the
            // end, each opening its own bundled HTML page. The colour and underline-clearing spans
            // cover 7 to the end, separators included.
            privacyContent.setSpan(privacySpan, 7, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan agreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openWebPage("file:///android_asset//userAgreement.html");
                }
            };
            privacyContent.setSpan(agreementSpan, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan disclaimerSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openWebPage("file:///android_asset/disclaimer.html");
                }
            };
            privacyContent.setSpan(disclaimerSpan, 20, privacyContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacyContent.setSpan(new ForegroundColorSpan(0xff6182ac), 7, privacyContent.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            privacyContent.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 7, privacyContent.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            privacyText.setText(privacyContent);
            privacyText.setTextSize(12f);
            privacyText.setTextColor(0xff808080);
            privacyText.setPadding(0, 0, 0, 0);
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            addView(privacyText);

            warnText = new TextView(context);
            warnText.setText("包含时政、新闻、盗版、低俗、色情、封建迷性等内容的圈子，将会被封停圈子和账号。");
            warnText.setTextSize(12f);
            warnText.setTextColor(0xffa6a6a6);
            warnText.setMinLines(2);
            warnText.setBackground(null);
            warnText.setBackgroundResource(R.drawable.add_fans_group_warn_bg);
            warnText.setPadding(padding, padding / 2, padding, padding / 2);
            addView(warnText);
            sizeHelper.setTopMargin(warnText, UiUtils.dpToPx(24));

            setBackgroundColor(Color.WHITE);

            // Checking the public option last fires the radio listener once all views exist,
            // setting PUBLIC, the hint text and the hidden cipher field; updateSubmitState returns
            // early here because submitButton does not exist yet.
            publicOption.setChecked(true);
        }

        /**
         * Hands the asset URL to the UI manager's URL display, passing null for its second
         * argument.
         */
        private void openWebPage(String url) {
            TalkUiManager.getInstance().showUrl(url, null);
        }

        public void setGroupName(String name) {
            groupNameInput.setText(name);
        }

        public String getGroupName() {
            return String.valueOf(groupNameInput.getText());
        }

        public String getDescription() {
            return String.valueOf(descriptionInput.getText());
        }

        public String getCipher() {
            return String.valueOf(cipherInput.getText());
        }

        /**
         * Fills the cipher only while the field is visible, so a result arriving while a public
         * option is selected is dropped.
         */
        public void setCipher(String cipher) {
            if (cipherInput.getVisibility() == VISIBLE) cipherInput.setText(cipher);
        }

        /**
         * Edit mode: fills the texts and hides the cipher field, both agreement rows and the
         * warning. RadioGroup.check runs the listener only when the target differs from the
         * current selection, so a public group keeps the cipher hidden, while a private or
         * invisible group makes it visible again.
         */
        public void bindGroup(FansGroup group) {
            if (group != null) {
                groupNameInput.setText(group.name);
                descriptionInput.setText(group.description);
                cipherInput.setVisibility(GONE);
                agreeUserCheck.setVisibility(GONE);
                userAgreementText.setVisibility(GONE);
                agreePrivacyCheck.setVisibility(GONE);
                privacyText.setVisibility(GONE);
                warnText.setVisibility(GONE);

                if (group.isInvisible()) {
                    visibilityGroup.check(R.id.rb_private);
                } else if (group.isPrivate()) {
                    visibilityGroup.check(R.id.rb_protected);
                } else {
                    visibilityGroup.check(R.id.rb_public);
                }
            }
        }

        /**
         * Sums child heights plus their margins from top to bottom. Only the cipher field is
         * conditional: the warning and both agreement rows are measured and counted whatever their
         * visibility. Specs of (0, 0) are unspecified, so the radio group and hint take their
         * natural size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;

            // Children span the width minus padding on both sides; the agreement texts lose two
            // more paddings to leave room for the check box and its gap.
            int mWidth = width - padding * 2;

            UiUtils.measureExact(groupNameInput, mWidth, editHeight);
            height += groupNameInput.getMeasuredHeight() + sizeHelper.getBottomMargin(groupNameInput);

            UiUtils.measureExact(descriptionInput, mWidth, descriptionHeight);
            height += descriptionInput.getMeasuredHeight() + sizeHelper.getBottomMargin(descriptionInput);

            visibilityGroup.measure(0, 0);
            height += visibilityGroup.getMeasuredHeight() + sizeHelper.getBottomMargin(visibilityGroup);

            visibilityHint.measure(0, 0);
            height += visibilityHint.getMeasuredHeight() + sizeHelper.getBottomMargin(visibilityHint);

            if (cipherInput.getVisibility() == VISIBLE) {
                UiUtils.measureExact(cipherInput, mWidth, editHeight);
                height += cipherInput.getMeasuredHeight() + sizeHelper.getTopMargin(cipherInput);
            }

            UiUtils.measureExact(warnText, mWidth, warnHeight);
            height += warnText.getMeasuredHeight() + sizeHelper.getSpacing();

            UiUtils.measureExact(agreeUserCheck, padding, padding);
            height += agreeUserCheck.getMeasuredHeight() + sizeHelper.getSpacing();

            UiUtils.measureExact(userAgreementText, mWidth - padding*2, agreementHeight);
            height += userAgreementText.getMeasuredHeight() + sizeHelper.getSpacing();

            UiUtils.measureExact(agreePrivacyCheck, padding, padding);
            height += agreePrivacyCheck.getMeasuredHeight() + sizeHelper.getSpacing();

            UiUtils.measureExact(privacyText, mWidth - padding*2, privacyHeight);
            height += privacyText.getMeasuredHeight() + sizeHelper.getSpacing() + getPaddingBottom();

            setMeasuredDimension(width, height);
        }

        /**
         * Places children in the same order as onMeasure, using a running startY. startX moves in
         * by padding/2 for the radio row and hint, returns to padding for the cipher and warning,
         * then sits at 1.5 padding for the check rows. Example at density 1, padding 16: fields at
         * x 16, radios and check boxes at 24, agreement texts at 24 + 16 + 8 = 48.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int startX = padding;
            int startY = padding;

            UiUtils.layoutAt(groupNameInput, startX, startY);
            startY += editHeight + sizeHelper.getBottomMargin(groupNameInput);

            UiUtils.layoutAt(descriptionInput, startX, startY);
            startX += padding/2;

            startY += descriptionHeight + sizeHelper.getBottomMargin(descriptionInput);
            UiUtils.layoutAt(visibilityGroup, startX, startY);
            startY += visibilityGroup.getMeasuredHeight() + sizeHelper.getBottomMargin(visibilityGroup);

            UiUtils.layoutAt(visibilityHint, startX, startY);
            startY += visibilityHint.getMeasuredHeight() + sizeHelper.getBottomMargin(visibilityHint);

            startX = padding;
            if (cipherInput.getVisibility() == VISIBLE) {
                startY += sizeHelper.getTopMargin(cipherInput);
                UiUtils.layoutAt(cipherInput, startX, startY);
                startY += cipherInput.getMeasuredHeight();
            }

            startY += sizeHelper.getTopMargin(warnText);
            UiUtils.layoutAt(warnText, startX, startY);
            startX += padding/2;

            startY += warnText.getMeasuredHeight() + sizeHelper.getSpacing();
            UiUtils.layoutAt(agreeUserCheck, startX, startY);

            // The agreement text starts after the check box's width plus a padding/2 gap, on the
            // same row.
            startX += agreeUserCheck.getWidth() + padding/2;
            UiUtils.layoutAt(userAgreementText, startX, startY);

            startX = padding + padding/2;
            // Advances by the fixed agreementHeight plus one spacing to start the privacy row.
            startY += agreementHeight + sizeHelper.getSpacing();
            UiUtils.layoutAt(agreePrivacyCheck, startX, startY);

            startX += agreePrivacyCheck.getWidth() + padding/2;
            UiUtils.layoutAt(privacyText, startX, startY);
        }
    }

    /**
     * Treats every bus event as an ItemInfo whose text is the image source to compress and whose
     * kind is the picker mode; any other event type throws ClassCastException. The image is
     * compressed into the data directory, the file is uploaded, and the returned URL becomes the
     * avatar or the background according to kind.
     */
    @Override
    public void onEvent(Object object) {
        final ItemInfo info = (ItemInfo) object;
        // Copied to a final local so the nested upload callback can read it.
        final int kind = info.kind;
        Compressor.with(getContext())
                .load(info.text)
                .setTargetDir(StoragePaths.getDataDir())
                .setCallback(new CompressCallback() {
                    @Override
                    public void onStart() {

                    }

                    // The compressed file is uploaded by its absolute path; the returned URL is
                    // applied in the upload callback below.
                    @Override
                    public void onSuccess(File compressedFile, int width, int height) {
                        MediaUploader.getInstance().enqueueUpload(compressedFile.getAbsolutePath(), new MediaUploader.UploadCallback() {
                            @Override
                            public void onSuccess(String url) {
                                // A kind that matches neither mode still uploads the file, but its
                                // URL is applied nowhere.
                                if (kind == WaPictureSelectActivity.MODE_GROUP_AVATAR) {
                                    avatarView.setAvatarUrl(url);
                                } else if (kind == WaPictureSelectActivity.MODE_FEED_IMAGE) {
                                    setGroupBackground(url);
                                }
                            }

                            @Override
                            public void onFailure() {

                            }

                            @Override
                            public void onProgress(double progress, String key) {
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                })
                .launch();
    }
}
