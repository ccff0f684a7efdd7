/*
 * Holds a chat-room settings form with a name, a private/public switch and a background image. The
 * first constructor loads an existing room with loadRoom and fills the form when the data arrives.
 * The second starts a new room, using a default name as the hint. The title-bar action copies the
 * form into a GroupInfo. It then either shows a CreateGroupView (no room id yet) or builds one and
 * calls submit directly, and forwards the result to whichever callback the constructor received.
 * While attached, the view sets the status bar color and restores it on detach. Children are
 * measured and stacked by hand.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.ImageSelectCallback;
import unnamed.MediaUploader;
import unnamed.SettingItemView;
import unnamed.StatusBarUtil;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class GroupSettingsView extends FrameLayout{

    private TitleBar2 actionBar;
    private TextView nameLabel;
    private EditText nameInput;
    private TextView privacyLabel;
    private TextView privacyHint;
    private Switch privacySwitch;
    private ImageView avatarView;
    private SettingItemView backgroundButton;
    private View divider;
    /**
     * Set only when the crop picker returns an image. It overwrites the group's background on
     * confirm only if non-empty, so an existing background stays otherwise.
     */
    private String imagePath;
    /**
     * One key per view instance, generated in initViews and passed to every pickImageWithCrop call
     * from this view.
     */
    private String cachePath;

    /**
     * Stays null until loadRoom succeeds or the action first runs. refreshViews and the action
     * treat a null group or empty room id as a new room.
     */
    private GroupInfo group = null;
    /**
     * Only the second constructor sets resultCallback, and only the first sets groupCallback, so
     * the action null-checks both before forwarding.
     */
    private ResultCallback<Boolean> resultCallback;
    private FlaggedResultCallback<GroupInfo,Boolean> groupCallback;
    /**
     * In the loading constructor this takes the loaded group's getGroup() value, and the
     * constructor argument is used only for the loadRoom query. It is passed on to
     * CreateGroupView.
     */
    private String roomId;
    private String defaultName;

    public GroupSettingsView(Context context,String roomId,FlaggedResultCallback<GroupInfo,Boolean> callback) {
        super(context);
        this.groupCallback = callback;
        initViews();
        actionBar.setActionText("确定");
        // initViews must run before this callback, since refreshViews touches the views. On an
        // error or a null item the callback returns early, leaving the form unfilled and the title
        // unset.
        loadRoom(roomId, new ArgErrorCallback<GroupInfo>() {
            @Override
            public void onError(Exception e, GroupInfo item) {
                if(e != null || item == null){
                    return;
                }
                group = item;
                GroupSettingsView.this.roomId = group.getGroup();
                refreshViews();
            }
        });
    }

    /**
     * refreshViews runs at once with group still null, so this path always shows the new-room
     * title and a hint made of defaultName plus a fixed suffix.
     */
    public GroupSettingsView(@NonNull Context context,String roomId,String name, ResultCallback<Boolean> callback) {
        super(context);
        this.resultCallback = callback;
        this.roomId = roomId;
        this.defaultName = name;
        initViews();
        refreshViews();
    }

    private void initViews() {
        // Every view is created here before any refreshViews call, which writes into them.
        cachePath = MediaUploader.getInstance().generateKey();
        setBackgroundColor(0xffffffff);

        actionBar = new TitleBar2(getContext());
        actionBar.setActionText("下一步");
        actionBar.setAction(new BaseTask() {
            @Override
            public void execute() {
                // The GroupInfo is created on first confirm when no room was loaded. An empty name
                // field falls back to the hint text, so an untouched new room is named defaultName
                // plus the suffix.
                if(group == null) {
                    group = new GroupInfo();
                }
                group.setName(nameInput.getText().toString().isEmpty()?nameInput.getHint().toString():nameInput.getText().toString());
                group.setVisibility(privacySwitch.isChecked()?"PRIVATE":"PUBLIC");
                if (StringUtils.isNotEmpty(imagePath)) {
                    group.setBackground(imagePath);
                }

                // An empty room id means the room does not exist yet, so CreateGroupView is shown
                // as a new screen. Otherwise it is built but not shown, and submit is called to
                // apply the changes directly. Both paths forward results the same way.
                if(StringUtils.isEmpty(group.getRoomId())){
                    TalkUiManager.getInstance().showView(new CreateGroupView(getContext(), group, roomId, new FlaggedResultCallback<GroupInfo,Boolean>() {
                        @Override
                        public void onResult(GroupInfo groupInfo, Boolean item) {
                            if(resultCallback != null) {
                                resultCallback.onResult(item);
                            }
                            if(groupCallback != null) {
                                groupCallback.onResult(groupInfo, item);
                            }
                        }
                    }));
                } else {
                    new CreateGroupView(getContext(), group, roomId, new FlaggedResultCallback<GroupInfo,Boolean>() {
                        @Override
                        public void onResult(GroupInfo groupInfo, Boolean item) {
                            if(resultCallback != null) {
                                resultCallback.onResult(item);
                            }
                            if(groupCallback != null) {
                                groupCallback.onResult(groupInfo, item);
                            }
                        }
                    }).submit();
                }

            }
        });
        addView(actionBar);

        nameLabel = new TextView(getContext());
        nameLabel.setTextSize(14);
        nameLabel.setTextColor(0xff424242);
        nameLabel.setText("编辑名称");
        addView(nameLabel);

        nameInput = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edittext_light, null);
        nameInput.setTextSize(16);
        nameInput.setTextColor(0xff424242);
        nameInput.setHintTextColor(0xffA6A6A6);
        nameInput.setPadding(0, nameInput.getPaddingTop(), 0, nameInput.getPaddingBottom());
        addView(nameInput);

        privacyLabel = new TextView(getContext());
        privacyLabel.setTextSize(16);
        privacyLabel.setTextColor(0xff424242);
        privacyLabel.setText("私密设置");
        addView(privacyLabel);

        privacyHint = new TextView(getContext());
        privacyHint.setTextSize(12);
        privacyHint.setTextColor(0xff808080);
        privacyHint.setText("打开私密保护后，聊天室仅自己和该组组员可见");
        addView(privacyHint);

        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        backgroundButton = new SettingItemView(getContext(), "设置当前聊天室背景");
        backgroundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only CAMERA is checked, but both camera and storage are requested, with request
                // code 8. Nothing in this view opens the picker after the request, so the user
                // taps again once it is granted. The cast requires the context to be an Activity.
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 8);
                } else {
                    MediaUploader.getInstance().pickImageWithCrop(getContext(), new ImageSelectCallback() {
                        @Override
                        public void onSelected(String url) {

                        }

                        @Override
                        public void onResult(String url) {
                            // The path is stored before the fast-click check, so a suppressed
                            // preview still leaves the picked image to be applied on confirm.
                            imagePath = url;
                            if(ClickGuard.isFastClick()) {
                                return;
                            }
                            Glide.with(getContext())
                                    .load(url)
                                    .apply(
                                            new RequestOptions()
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    )
                                    .into(avatarView);

                        }

                        @Override
                        public boolean isCompressEnabled() {
                            return true;
                        }

                    }, cachePath, false);
                }
            }
        });
        addView(backgroundButton);
        // The thumbnail is a 40dp square and is shown as the background row's add-on rather than
        // as a direct child.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UiUtils.dpToPxRounded(40), UiUtils.dpToPxRounded(40));
        avatarView.setLayoutParams(params);
        backgroundButton.setAddOn(avatarView);

        privacySwitch = (Switch) LayoutInflater.from(getContext()).inflate(R.layout.setting_switch, null);
        addView(privacySwitch);

        divider = new View(getContext());
        divider.setBackgroundColor(0xffEFF1F4);
        addView(divider);
    }

    private boolean hasPermission(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void refreshViews() {
        // The new-versus-existing test is the same in all three blocks: a null group or an empty
        // room id.
        if(group == null || StringUtils.isEmpty(group.getRoomId())) {
           actionBar.setTitle("新建聊天室");
        }else {
            actionBar.setTitle("聊天室信息");
        }

        if (group == null || StringUtils.isEmpty(group.getRoomId())) {
               nameInput.setHint(defaultName + "聊天室");
        }else {
            // An existing room shows its name as real text (not a hint) and its background in the
            // thumbnail, with full disk caching.
            nameInput.setText(group.getName());
            Glide.with(getContext())
                    .load(group.getBackground())
                    .apply(
                            new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .into(avatarView);
        }

        if(group != null && StringUtils.isNotEmpty(group.getRoomId())) {
            // Only existing rooms set the switch, and only the exact value PRIVATE turns it on.
            // New rooms keep the inflated default.
            privacySwitch.setChecked("PRIVATE".equals(group.getVisibility()));
        }
    }

    /**
     * Holds the status bar color captured on attach, so that detach can put it back.
     */
    int savedMode = -1;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The current color is captured before it is changed, and restored in
        // onDetachedFromWindow. Both require the context to be an Activity.
        savedMode = StatusBarUtil.statusBarColor;
        StatusBarUtil.setStatusBarColor((Activity) getContext(), 0xffffffff);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtil.setStatusBarColor((Activity) getContext(), savedMode);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Most children get 0 (UNSPECIFIED) and size themselves. The name input is the width minus
        // 32dp, matching its 16dp left inset. The switch is 51x31dp, the background row 60dp and
        // the divider 1dp.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        actionBar.measure(widthMeasureSpec,0);
        nameLabel.measure(0,0);
        nameInput.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY),0);
        privacyLabel.measure(0,0);
        privacyHint.measure(0,0);
        UiUtils.measureExact(privacySwitch, UiUtils.dpToPxRounded(51), UiUtils.dpToPxRounded(31));
        backgroundButton.measure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(60),MeasureSpec.EXACTLY));
        divider.measure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(1),MeasureSpec.EXACTLY));

        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(actionBar, 0, 0);
        // Stacks the children top to bottom with fixed gaps: the bar, 10dp, the label, 3dp, the
        // input, 18dp, the privacy label, 5dp, the hint, 8dp, the divider and then the background
        // row.
        int offsetY = 0;

        offsetY += actionBar.getMeasuredHeight() + UiUtils.dpToPxRounded(10);

        UiUtils.layoutAt(nameLabel, UiUtils.dpToPxRounded(16), offsetY);
        offsetY += nameLabel.getMeasuredHeight() + UiUtils.dpToPxRounded(3);

        UiUtils.layoutAt(nameInput, UiUtils.dpToPxRounded(16), offsetY);
        offsetY += nameInput.getMeasuredHeight() + UiUtils.dpToPxRounded(18);

        UiUtils.layoutAt(privacyLabel, UiUtils.dpToPxRounded(16), offsetY);
        offsetY += privacyLabel.getMeasuredHeight() + UiUtils.dpToPxRounded(5);

        UiUtils.layoutAt(privacyHint, UiUtils.dpToPxRounded(16), offsetY);
        offsetY += privacyHint.getMeasuredHeight() + UiUtils.dpToPxRounded(8);

        UiUtils.layoutAt(divider, 0, offsetY);
        offsetY += divider.getMeasuredHeight();

        UiUtils.layoutAt(backgroundButton, 0, offsetY);

        // The switch is right-aligned with a 16dp margin, 7dp below the privacy label's top. This
        // reads privacyLabel.getTop(), so the label must be laid out earlier in this same pass.
        UiUtils.layoutAt(privacySwitch,getMeasuredWidth() - UiUtils.dpToPxRounded(16) - privacySwitch.getMeasuredWidth(), privacyLabel.getTop() + UiUtils.dpToPxRounded(7));


    }

    /**
     * Reports through onError(exception, item): on success the exception is null and the item is
     * the parsed room. A transport failure, a non-zero err_no or a missing result gives a new
     * Exception with a null item, and a JSON failure passes that exception. The room value is
     * appended unencoded, and unlike the search sources this uses ApiClient.get, not getUncached.
     */
    public static void loadRoom(String room, final ArgErrorCallback<GroupInfo> callback) {
        StringBuilder url = new StringBuilder();
        url.append("https://chatbot.api.talkmoment.com/arena/room/expert/get?");
        url.append("uid=").append(AppSettings.getUid());
        url.append("&room=").append(room);

        ApiClient.get(url.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, final String body) {
                if (error == null && body != null) {
                    try {
                        JSONObject root = new JSONObject(body);
                        if (root.optInt("err_no") != 0) {
                            callback.onError(new Exception(), null);
                            return;
                        }

                        JSONObject data = root.optJSONObject("result");
                        if (data == null) {
                            callback.onError(new Exception(), null);
                            return;
                        }

                        GroupInfo info = GroupInfo.fromJson(data);
                        callback.onError(null, info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(e, null);
                    }
                } else {
                    callback.onError(new Exception(), null);
                }
            }
        });
    }

}
