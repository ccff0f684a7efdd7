/*
 * Builds the header of a fans-group page as a custom ViewGroup that creates all its children in
 * code, measures them by hand and places them at absolute coordinates. The shared FansGroup model
 * is observed, so each change notified through it re-runs refreshContent, which reloads the
 * background and avatar and rewrites the labels from the model. Hosts, members and the special
 * user can edit the avatar, name and description; each edit writes the model first, refreshes the
 * header, then sends the value through FansGroupManager. onMeasure adds a base height to optional
 * rows and to any views added with addExtraView, and onLayout stacks those extra views against the
 * bottom edge. A "main" tag switches measuring and layout to a compact mode with a full-height
 * background and a centered name.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListProvider;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.FansGroupLocationView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;
import cn.fenbedex.talkmoment.home.user.profile.ProfileFeedView;
import cn.fenbedex.talkmoment.widget.ListPopup;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ConfirmDialog;
import unnamed.Callbacks;
import unnamed.ChatbotUrls;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.DebouncedClickListener;
import unnamed.IconTextView;
import com.bumptech.glide.Glide;
import unnamed.ImageLoadHelper;
import unnamed.ImageSelectCallback;
import unnamed.InputDialog;
import unnamed.MediaUploader;
import unnamed.PreferenceStore;
import unnamed.ShareManager;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.UserManager;
import unnamed.ClickGuard;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

@SuppressLint("ViewConstructor")
public class WaFansGroupHeaderView extends ViewGroup implements Observer {
    /**
     * Base height in px before optional rows are added; onMeasure overwrites it with 180dp once
     * the avatar is gone, so later passes start from the lower value too.
     */
    private int headerHeight;
    /**
     * Side of the avatar square in px, used both for measuring and as the size handed to
     * CircleCropTransformation.
     */
    private int avatarSize;
    private int bottomInset;

    private int edgePadding;
    private int smallPadding;
    private int contentPadding;

    /**
     * Views appended by addExtraView in insertion order; onMeasure adds each one's height and
     * layoutExtraViews stacks them upward from the bottom, so the first added sits lowest.
     */
    private List<View> extraViews = new ArrayList<>();
    private int extraFlag = 0;

    /**
     * Generated once per header and passed to pickImage, so onDetachedFromWindow can cancel that
     * work by the same key.
     */
    private String listenerKey = MediaUploader.getInstance().generateKey();
    private PreferenceStore browsedGroups = new PreferenceStore(getContext(), "app_browsed_group_array", 0, "");

    /**
     * Final, so updateGroup and fetchGroup copy new data into this same object instead of
     * replacing it, and the observer added in the constructor keeps applying.
     */
    private final FansGroup groupData;

    private final ImageView backgroundImage;
    public final AvatarView avatarView;

    public TextView miniProgramButton;

    public final TextView nameView;
    public TextView descriptionView;

    private FansGroupEntryView attendanceView;
    private TextView experienceView;
    public TextView memberCountView;
    public TextView parentGroupView;
    public TextView contentView;

    public ImageView ownerIcon;
    public TextView ownerNameView;
    /**
     * Uid of the host, or else of the first auditor; read when the owner name is clicked to open
     * that profile, and left at 0 when neither exists.
     */
    private int ownerUid;

    public ImageView locationIcon;
    /**
     * Address last read from groupData.location; an empty string is what hides the location icon
     * and text.
     */
    private String address;
    public TextView addressView;

    public ImageView visibilityIcon;
    public TextView visibilityView;

    private TextView subGroupLabel;
    private TextView childGroupCountView;
    private ImageView arrowIcon;

    private View topDivider;
    private View bottomDivider;

    /**
     * Set only when the viewer hosts or belongs to the group; when null, attach and detach skip
     * registration with UserManager.
     */
    private Callbacks.SchoolCallback avatarListener;


    /**
     * Requires an Activity context, because the avatar and address handlers cast getContext() to
     * Activity to request permissions. Children are added in a fixed order, and refreshContent
     * runs only at the end, once every view it writes to exists.
     */
    public WaFansGroupHeaderView(Context context, final FansGroup group) {
        super(context);

        super.setBackgroundColor(0x3300ff00);

        groupData = group;
        // From here on, any notification from this model calls update, which re-runs
        // refreshContent.
        groupData.addObserver(this);

        headerHeight = UiUtils.dpToPx(224);

        avatarSize = UiUtils.dpToPx(90);
        bottomInset = UiUtils.dpToPx(70);

        edgePadding = UiUtils.dpToPx(18);
        smallPadding = UiUtils.dpToPx(12);
        contentPadding = UiUtils.dpToPx(16);

        backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setBackgroundColor(0x66000000);
        addView(backgroundImage);

        avatarView = new AvatarView(context, 2);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Viewers who are not host, member or special user only get the current avatar
                // opened in the image viewer, built from a JSON string whose "src" is the avatar
                // URL.
                if (!group.isHostedByMe() && !group.isHostOrMemberByMe() && !FansGroupManager.getInstance().isSpecialUser()) {
                    ChatImageListModel model = new ChatImageListModel("{\"src\": \"" + groupData.avatar + "\"}");
                    ShareManager.getInstance().showImage(model);
                    return;
                }

                ListPopup actionList = new ListPopup(getContext());

                // The menu has a single entry, so position 0 is the only case the switch handles.
                actionList.setList(new String[] {"更换圈子头像"});
                actionList.setSelectListener(new ListPopup.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int pos, String value) {
                        switch (pos) {
                            case 0:
                                // Without camera permission, camera and storage are requested with
                                // code 8 and the pick stops; nothing here resumes it after the
                                // grant, so the user must tap again.
                                if (!hasPermission(Manifest.permission.CAMERA)) {
                                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                                    break;
                                }
                                // Compression is on, and only onResult, which receives the
                                // uploaded URL, acts; onSelected is left empty.
                                MediaUploader.getInstance().pickImage(getContext(), new ImageSelectCallback() {
                                    @Override
                                    public void onSelected(String path) {

                                    }

                                    @Override
                                    public void onResult(String url) {
                                        // The model is updated and notified before the server
                                        // replies, so the new avatar shows at once; the server
                                        // callback only shows a toast when its reply is non-null.
                                        groupData.avatar = url;
                                        FansGroupManager.getInstance().updateAvatar(url, groupData.groupId, new ResultCallback<String>() {
                                            @Override
                                            public void onResult(String avatarUrl) {
                                                if (avatarUrl == null) {
                                                    return;
                                                }

                                                TalkUiManager.getInstance().showResultToast(avatarUrl);
                                            }
                                        });
                                        groupData.notifyChanged();
                                        refreshContent();
                                        // Besides this header, the main container view is
                                        // refreshed and the manager's current group is reset.
                                        TalkUiManager.getInstance().container.getMainView().refresh();
                                        FansGroupManager.getInstance().resetCurrentGroup();
                                    }

                                    @Override
                                    public boolean isCompressEnabled() {
                                        return true;
                                    }
                                }, listenerKey);
                                break;
                        }

                    }
                });

                actionList.show();
            }
        });

        avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
        addView(avatarView);

        miniProgramButton = new TextView(context);
        miniProgramButton.setText("约妆");
        // The mini-program button is shown only for groups that have a host.
        if (group.hasHost() ) {
            miniProgramButton.setVisibility(View.VISIBLE);
        } else {
            miniProgramButton.setVisibility(View.GONE);
        }
        int padding = UiUtils.dpToPx(8);
        miniProgramButton.setTextColor(Color.WHITE);
        miniProgramButton.setPadding(padding, padding / 2, padding, padding / 2);
        miniProgramButton.setBackgroundResource(R.drawable.zhuanmeng_jump_btn);
        // Each debounced click registers the app id with the SDK again, then launches the release
        // build of the mini program at its index page.
        miniProgramButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                IWXAPI wxapi = WXAPIFactory.createWXAPI(WaApplication.appContext, "YOUR_WECHAT_APP_ID");
                wxapi.registerApp("YOUR_WECHAT_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
                req.path = "pages/index/index";
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                wxapi.sendReq(req);
            }
        });
        addView(miniProgramButton);
        nameView = new TextView(context);
        nameView.setTextColor(0xff424242);
        nameView.setTextSize(22);
        nameView.getPaint().setFakeBoldText(true);
        nameView.setText(group.name);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Uses the same edit gate as the avatar. The dialog opens prefilled with the current name,
        // and whatever text it holds, empty included, becomes the new name.
        nameView.setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View v) {
                if (!group.isHostedByMe() && !group.isHostOrMemberByMe() && !FansGroupManager.getInstance().isSpecialUser()) {
                    return;
                }
                final InputDialog dialog = TalkUiManager.getInstance().showDialog(getContext(), groupData.name, null);
                dialog.setHint("修改圈子名字");
                dialog.getActionButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String groupName = dialog.getText();
                        // The model and header change locally before updateName is sent; a
                        // non-null reply is only shown as a toast, and a null reply is ignored.
                        groupData.name = groupName;
                        groupData.notifyChanged();
                        refreshContent();

                        FansGroupManager.getInstance().updateName(groupName, groupData.groupId, new ResultCallback<String>() {
                            @Override
                            public void onResult(String name) {
                                if (name == null) {
                                    return;
                                }

                                TalkUiManager.getInstance().showResultToast(name);
                            }
                        });

                        TalkUiManager.getInstance().hideKeyboard();
                        dialog.dismiss();

                    }
                });
            }
        });
        addView(nameView);

        descriptionView = new TextView(context);
        descriptionView.setTextColor(0xff999999);
        descriptionView.setSingleLine();
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        // Same flow as the name edit, but with a plain, non-debounced listener, and the server
        // reply to updateDesc is ignored.
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!group.isHostedByMe() && !group.isHostOrMemberByMe() && !FansGroupManager.getInstance().isSpecialUser()) {
                    return;
                }
                final InputDialog dialog = TalkUiManager.getInstance().showDialog(getContext(), groupData.description, null);
                dialog.setHint("修改圈子简介");
                dialog.getActionButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String groupDesc = dialog.getText();
                        groupData.description = groupDesc;
                        groupData.notifyChanged();
                        refreshContent();

                        FansGroupManager.getInstance().updateDesc(groupDesc, groupData.groupId, new ResultCallback<String>() {
                            @Override
                            public void onResult(String desc) {

                            }
                        });

                        TalkUiManager.getInstance().hideKeyboard();
                        dialog.dismiss();

                    }
                });
            }
        });
        addView(descriptionView);

        // Measured at full width and height in onMeasure; refreshContent chooses between its
        // sign-in and join buttons.
        attendanceView = new FansGroupEntryView(context, groupData);
        addView(attendanceView);

        // 经验值
        experienceView = new TextView(context);
        experienceView.setTextColor(0xffffffff);
        experienceView.setTextSize(12);
        experienceView.setBackgroundResource(R.drawable.bg_fansgroup_header_item);
        experienceView.setGravity(Gravity.CENTER_VERTICAL);
        experienceView.setPadding(UiUtils.dpToPx(6), 0, UiUtils.dpToPx(6), 0);
        experienceView.setVisibility(View.GONE);
        addView(experienceView);

        // 成员数量
        memberCountView = new TextView(context);
        memberCountView.setTextColor(0xffffffff);
        memberCountView.setTextSize(12);
        memberCountView.setGravity(Gravity.CENTER);
        memberCountView.setBackgroundResource(R.drawable.bg_fansgroup_header_item);
        memberCountView.setPadding(UiUtils.dpToPx(4), UiUtils.dpToPxRounded(2), UiUtils.dpToPx(4), UiUtils.dpToPxRounded(2));
        // Both guards drop rapid repeat taps and taps after the context is destroyed; then the
        // full member list opens with a provider bound to this group id.
        memberCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }

                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                // 打开群成员页面
                WaMemberListView memberListView = new WaMemberListView(context, "全体成员", groupData);
                memberListView.setProvider(new WaMemberListProvider(groupData.groupId));

                TalkUiManager.getInstance().showViewWithListener(memberListView, new ActionCallbacks.ActionCallback());
            }
        });
        addView(memberCountView);

        // 父群
        parentGroupView = new TextView(context);
        parentGroupView.setTextColor(0xffffffff);
        parentGroupView.setTextSize(12);
        parentGroupView.setGravity(Gravity.CENTER);
        parentGroupView.setBackgroundResource(R.drawable.bg_fansgroup_header_item);
        parentGroupView.setPadding(UiUtils.dpToPx(4), UiUtils.dpToPxRounded(2), UiUtils.dpToPx(4), UiUtils.dpToPxRounded(2));
        // Opens the list built from page.pendingGroups; refreshContent shows this chip only when
        // page.offset is non-zero.
        parentGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }

                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                // 打开－－父群盒子
                FansGroupListPage view =  new FansGroupListPage(getContext(), "我的父圈", groupData.page.pendingGroups);
                TalkUiManager.getInstance().showView(view);
            }
        });
        addView(parentGroupView);

        // 内容数量
        contentView = new TextView(context);
        contentView.setTextColor(0xffffffff);
        contentView.setTextSize(12);
        contentView.setGravity(Gravity.CENTER);
        contentView.setBackgroundResource(R.drawable.bg_fansgroup_header_item);
        contentView.setPadding(UiUtils.dpToPx(4), UiUtils.dpToPxRounded(2), UiUtils.dpToPx(4), UiUtils.dpToPxRounded(2));
        addView(contentView);

        ownerIcon = new ImageView(getContext());
        // Forwards to the owner name so the icon and name share one set of guards.
        ownerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ownerNameView.performClick();
            }
        });
        addView(ownerIcon);

        ownerNameView = new TextView(getContext());
        ownerNameView.setTextSize(12);
        ownerNameView.setTextColor(0xff424242);
        ownerNameView.setGravity(Gravity.CENTER_VERTICAL);
        ownerNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }

                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                ProfileFeedView userProfileView =  new ProfileFeedView(getContext(), ownerUid);
                TalkUiManager.getInstance().showView(userProfileView);
            }
        });
        addView(ownerNameView);

        // The owner row prefers the host; without one it falls back to the first auditor with a
        // different icon, and hides both views when there are no auditors. A JSONException is only
        // logged, which leaves the row as it was.
        if (group.hasHost()) {
            ownerUid = group.hostJson.optInt("uid");

            ownerIcon.setImageResource(R.drawable.quanzhu);
            ownerNameView.setText(group.hostJson.optString("name"));
        } else {
            try {
                if (group.auditors != null && group.auditors.length() > 0) {
                    JSONObject controlUser = group.auditors.getJSONObject(0);

                    ownerUid = controlUser.optInt("uid");

                    ownerIcon.setImageResource(R.drawable.chaoguan);
                    ownerNameView.setText(controlUser.optString("name"));
                } else {
                    UiUtils.hide(ownerIcon, ownerNameView);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        // 位置地址
        locationIcon = new ImageView(context);
        locationIcon.setImageResource(R.drawable.location);
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressView.performClick();
            }
        });
        addView(locationIcon);
        // A location without an "address" key makes getString throw, and the empty catch leaves
        // address as "", which hides the row below.
        JSONObject locationData = groupData.location;
        address = "";
        if(locationData != null) {
            try {
                address = locationData.getString("address");
            } catch (JSONException e) {

            }
        }

        addressView = new TextView(context);
        addressView.setTextColor(0xff424242);
        addressView.setTextSize(12);
        if(address==null || address.equals("")) {
            locationIcon.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setText(address);
            locationIcon.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.VISIBLE);
        }
        addressView.setGravity(Gravity.CENTER_VERTICAL);
        // This handler adds an isFastClick check on top of DebouncedClickListener. Only host or
        // member may edit; unlike the name and description, the special user is not let through.
        addressView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }

                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                if (!group.isHostedByMe() && !group.isHostOrMemberByMe()) {
                    return;
                }
                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // With GPS off, the user is only offered the location settings, and the click ends
                // there. Settings are tried first at the location-source screen, then at the
                // general screen if no activity handles the first one.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {// 开启定位服务 获取精确定位
                    ConfirmDialog bottomDialog =  TalkUiManager.getInstance().createActionPopup();

                    if(bottomDialog == null) {
                        return;
                    }

                    // The OK listener is an ErrorCallback; its onError body is what launches the
                    // settings screen.
                    bottomDialog.setContentText("开启定位服务，获取精准定位").setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception exception) {
                            Intent locationIntent = new Intent();
                            locationIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                getContext().startActivity(locationIntent);
                            } catch (ActivityNotFoundException e) {
                                locationIntent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    getContext().startActivity(locationIntent);
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }).show();

                    return;
                 }
                 else { // 进入 全局页设置圈子位置
                    // The picker opens only if fine or coarse location is granted; otherwise both
                    // are requested with code 6 and the user must tap again.
                    if (ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ) {

                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[] {  Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                6);
                        return;
                    }

                    FansGroupLocationView fansGroupLocationView = new FansGroupLocationView(context, "");
                    // The picked name only updates the label and icon visibility;
                    // groupData.location is not written, so a later refreshContent that reaches
                    // the address step shows the model's address again.
                    fansGroupLocationView.setListener(new ResultCallback<LocationModel>() {
                        @Override
                        public void onResult(LocationModel model) {
                            addressView.setText(model.getName());
                            addressView.requestLayout();
                            if(model.getName().equals("")) {
                                locationIcon.setVisibility(View.GONE);
                                addressView.setVisibility(View.GONE);
                            } else {
                                locationIcon.setVisibility(View.VISIBLE);
                                addressView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    TalkUiManager.getInstance().showView(fansGroupLocationView);
                 }
            }
        });
        addView(addressView);

        // 圈子 可见状态
        visibilityIcon = new ImageView(getContext());
        visibilityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibilityView.performClick();
            }
        });
        addView(visibilityIcon);

        visibilityView = new TextView(getContext());
        visibilityView.setTextSize(12);
        visibilityView.setTextColor(0xff424242);
        visibilityView.setGravity(Gravity.CENTER_VERTICAL);
        // After the same two guards, the click passes a fixed id to showGroupNotification.
        visibilityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }

                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }


                TalkUiManager.getInstance().showGroupNotification(82957754L);
            }
        });

        addView(visibilityView);

        // Exactly two visibleState values are matched; any other value falls to the last branch.
        if(groupData.visibleState.equals("PRIVATE")) {
            visibilityView.setText("可见");
            visibilityIcon.setImageResource(R.drawable.group_visible_private);
        } else if(groupData.visibleState.equals("INVISIBLE")) {
            visibilityView.setText("私密");
            visibilityIcon.setImageResource(R.drawable.group_visible_visible);
        } else {
            visibilityView.setText("公开");
            visibilityIcon.setImageResource(R.drawable.group_visble_public);
        }

        // 子圈入口
        subGroupLabel = new TextView(getContext());
        subGroupLabel.setText("子圈");
        subGroupLabel.setTextSize(12);
        subGroupLabel.setTextColor(0xff111111);
        subGroupLabel.getPaint().setFakeBoldText(true);
        subGroupLabel.setGravity(Gravity.CENTER_VERTICAL);
        addView(subGroupLabel);

        childGroupCountView = new TextView(getContext());
        childGroupCountView.setTextColor(0xffa6a6a6);
        childGroupCountView.setTextSize(12);
        childGroupCountView.setGravity(Gravity.CENTER_VERTICAL);
        // The child count label is set only here, from page.totalCount when a page exists, and
        // refreshContent does not update it.
        if (group.page != null) {
            childGroupCountView.setText(group.page.totalCount + "个子圈");
        }
        childGroupCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开－－子群盒子
                FansGroupListPage view =  new FansGroupListPage(getContext(), "我的子圈", groupData.page.groups);
                TalkUiManager.getInstance().showView(view);
            }
        });
        addView(childGroupCountView);

        arrowIcon = new ImageView(getContext());
        arrowIcon.setImageResource(R.drawable.arrow_right_small_black);
        arrowIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(arrowIcon);

        topDivider = new View(getContext());
        topDivider.setBackgroundColor(0xfff1f3f5);
        addView(topDivider);


        bottomDivider = new View(getContext());
        bottomDivider.setBackgroundColor(0x33ff0000);
        addView(bottomDivider);

        // For host or member groups, every avatar URL reported by UserManager while this header
        // is attached is loaded as its background.
        if(group.isHostedByMe() || group.isHostOrMemberByMe()) {
            avatarListener = new Callbacks.SchoolCallback() {
                @Override
                public void onSchool(String avatarUrl) {
                    loadBackground(avatarUrl);
                }
            };
        }

        // Fills every label and image from the model now that all children exist.
        refreshContent();
    }

    /**
     * True only when the permission is currently granted to this context.
     */
    private boolean hasPermission(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Copies into the observed model and refreshes this header directly; unlike fetchGroup it does
     * not call notifyChanged, so other observers of the model are not told.
     */
    public void updateGroup(FansGroup newGroup) {
        groupData.copyFrom(newGroup);

        refreshContent();
    }

    /**
     * Reloads both images, then the name, description and stats. The points, address row and
     * attendance button are reached only when hostUser is set; without a host user those views
     * keep their earlier state.
     */
    private void refreshContent() {
        final String background = groupData.background;
        String avatar = groupData.avatar;

        // The avatar uses isBlank, so whitespace counts as missing, while the background below
        // uses isEmpty; each falls back to its fixed default image URL.
        if (StringUtils.isBlank(avatar)) {
            avatar = "http://images.example/legoman/avatar/avatardefault_avatar.png";
        }

        loadBackground(StringUtils.isEmpty(background) ? "https://images.example/default/fans_groupo_default_bg.png" : background);
        loadAvatar(avatar);

        nameView.setText(groupData.name);

        // 没有简介时只对圈主、成员和特殊用户显示提示
        boolean showDescription = true;
        if (StringUtils.isEmpty(groupData.description)) {
            descriptionView.setText("这个圈子还没有简介");
            if (!groupData.isHostedByMe() && !groupData.isHostOrMemberByMe() && !FansGroupManager.getInstance().isSpecialUser()) {
                showDescription = false;
            }
        } else {
            descriptionView.setText(groupData.description);
        }

        if (showDescription) {
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // For example, a size of 25000 becomes "成员\n2万" through formatCount.
        String memText =  "成员\n" + formatCount(groupData.size);
        memberCountView.setText(memText);
        // The parent count comes from page.offset; a missing page or an offset of 0 hides the
        // chip, and layoutStatsRow then skips it.
        int parentCount=0;
        if(groupData.page != null) {
            parentCount = groupData.page.offset;
        }
        if(parentCount == 0) {
            parentGroupView.setVisibility(View.GONE);
        } else {
            parentGroupView.setVisibility(View.VISIBLE);
            String tempText = "父圈\n" + formatCount(parentCount);
            parentGroupView.setText(tempText);
        }

        String text = "内容\n" + formatCount(groupData.total);
        contentView.setText(text);

        // Cleared before the points request so an old value is not shown while the request is
        // pending.
        experienceView.setText("");

        if (groupData.hostUser == null) {
            return;
        }
        // Points are fetched only for an index above 0. Null replies are ignored, and a non-null
        // reply is cast to ScoreInfo.
        if (groupData.index > 0) {
            FansGroupManager.getInstance().fetchUserPoints(groupData.index, new ResultCallback() {
                @Override
                public void onResult(Object pointModel) {
                    if (pointModel == null) {
                        return;
                    }

                    setItemData((ScoreInfo) pointModel);
                }
            });
        }

        // Same address parsing as in the constructor, so the row follows the model each time this
        // step is reached.
        JSONObject locationData = groupData.location;
        address = "";
        if(locationData != null) {
            try {
                address = locationData.getString("address");
            } catch (JSONException e) {

            }
        }
        if(address==null || address.equals("")) {
            locationIcon.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setText(address);
            locationIcon.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.VISIBLE);
        }

        // A verified group shows the sign-in button, and an unverified one shows the join button.
        if(groupData.verified) {
            attendanceView.showSignInButton();
        } else {
            attendanceView.showJoinButton();
        }

    }


    /**
     * The payload must be non-null; only its experience value is shown, after a fixed label.
     */
    public void setItemData(ScoreInfo payload) {
        String text = "经验值 " + payload.getExperience();
        experienceView.setText(text);
    }

    public FansGroupEntryView getAttendanceInfoView() {
        return attendanceView;
    }

    /**
     * Only values strictly above 10000 are shortened, using integer division: 10000 stays "10000",
     * 10001 and 19999 both give "1万", and 25000 gives "2万". Negative values are returned
     * unchanged.
     */
    public String formatCount(int count) {
        if (count > 10000) {
            return count / 10000 + "万";
        } else {
            return "" + count;
        }
    }

    /**
     * Loaded through Glide into the background view with every disk-cache layer kept and no
     * transition animation; Glide.with binds the request to this view's context.
     */
    private void loadBackground(String imageUrl) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate();

        Glide.with(getContext()).load(imageUrl).apply(options).into(backgroundImage);
    }

    /**
     * Nothing is loaded for an empty URL or while the network is unavailable, so the previous
     * image stays. Otherwise the URL is mapped through largeImageUrl, circle-cropped at
     * avatarSize, and falls back to the default group avatar on error.
     */
    private void loadAvatar(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
            return;
        }

        if (ClickGuard.isNetworkUnavailable(getContext())) {
            return;
        }

        String actualUrl = ChatbotUrls.largeImageUrl(avatarUrl);

        RequestOptions options = new RequestOptions().error(R.drawable.group_default_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CircleCropTransformation(WaApplication.appContext, avatarSize));
        Glide.with(getContext()).load(actualUrl).apply(options).into(avatarView);

        // The border is reapplied from the model's theme after each load request.
        avatarView.setBorderColor(groupData.themeModel.getBgColor(), groupData.themeModel.getHighlightColor());
    }

    /**
     * Paints the header background, then derives the title and subtitle colors from it with
     * ColorUtils and uses them for text and icon tints. The highlight color goes to the avatar
     * border, the attendance view, and every IconTextView inside the nearest FansGroupView3
     * ancestor.
     */
    public void applyTheme(int bgColor, int highlightColor) {
        setBackgroundColor(bgColor);

        int titleColor = ColorUtils.getPrimaryColor(bgColor);
        int subTitleColor = ColorUtils.getSecondaryColor(bgColor);

        avatarView.setBorderColor(bgColor, highlightColor);

        // In "main" mode, onMeasure sets the name back to white on each pass, so this title color
        // does not remain there.
        nameView.setTextColor(titleColor);
        descriptionView.setTextColor(subTitleColor);

        ownerIcon.setColorFilter(titleColor);
        ownerNameView.setTextColor(titleColor);

        locationIcon.setColorFilter(titleColor);
        addressView.setTextColor(titleColor);

        visibilityIcon.setColorFilter(titleColor);
        visibilityView.setTextColor(titleColor);

        subGroupLabel.setTextColor(titleColor);
        childGroupCountView.setTextColor(subTitleColor);
        arrowIcon.setColorFilter(subTitleColor);

        topDivider.setBackgroundColor(ColorUtils.getBackgroundColor(bgColor));
        bottomDivider.setBackgroundColor(ColorUtils.getDividerColor(bgColor));

        attendanceView.applyColors(bgColor, highlightColor);

        FansGroupView3 groupView3 = (FansGroupView3) DanmuUtils.findAncestorOfClass(this, FansGroupView3.class);

        for(View v : DanmuUtils.findAllViews(groupView3, IconTextView.class)) {
            if (v instanceof IconTextView) {
                ((IconTextView) v).setBgColorFilter(highlightColor);
            }
        }
    }

    /**
     * Clears the loaded images from both the background and avatar targets.
     */
    public void releaseImages() {
        ImageLoadHelper.clearImage(backgroundImage);
        ImageLoadHelper.clearImage(avatarView);
    }

    /**
     * Registration waits until attach and is undone in onDetachedFromWindow, so the listener is
     * held only while the header is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (avatarListener != null) {
            UserManager.getInstance().addAvatarListener(avatarListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels any image pick or upload started with this header's key before the avatar
        // listener is removed.
        MediaUploader.getInstance().cancelByKey(listenerKey);
        if (avatarListener != null) {
            UserManager.getInstance().removeAvatarListener(avatarListener);
        }
    }

    /**
     * Height is the base header height, plus 16dp when the description is visible, plus 24dp when
     * any info-row view is visible, plus each extra view's height, minus 48dp in "main" mode. For
     * example, a visible description and owner row with no extras give 224+16+24 = 264dp, or 216dp
     * under the "main" tag.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = headerHeight;
        UiUtils.measureExact(avatarView, avatarSize, avatarSize);

        // measure(0, 0) is an UNSPECIFIED spec, so these chips take their natural text size.
        contentView.measure(0, 0);

        memberCountView.measure(0,0);
        miniProgramButton.measure(0,0);

        if (parentGroupView.getVisibility() == View.VISIBLE) {
            parentGroupView.measure(0, 0);
        }

        UiUtils.measureExact(attendanceView, width, height);

        // The name may use at most the width left after 32dp of margins, the attendance view's
        // measured width and an 8dp gap.
        int remainingWidth = width - UiUtils.dpToPxRounded(32) - attendanceView.getMeasuredWidth() - UiUtils.dpToPxRounded(8);
        nameView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), 0);
        // Once the avatar is GONE, the base drops to 180dp, and since the field is overwritten it
        // stays there.
        if (avatarView.getVisibility() ==  View.GONE) {
            headerHeight = UiUtils.dpToPxRounded(180);
            height = headerHeight;
        }

        // Recomputed as width minus 32dp; this value sizes both the description, exactly, and the
        // top divider.
        remainingWidth = width - UiUtils.dpToPx(32);
        if (descriptionView.getVisibility() == View.VISIBLE) {
            descriptionView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY), 0);
            height += UiUtils.dpToPxRounded(16);
        }

        UiUtils.measureExact(ownerIcon, UiUtils.dpToPxRounded(24), UiUtils.dpToPxRounded(13));
        ownerNameView.measure(0, 0);

        UiUtils.measureSquare(visibilityIcon, UiUtils.dpToPxRounded(13));
        visibilityView.measure(0, 0);

        addressView.measure(0,0);
        UiUtils.measureExact(locationIcon, UiUtils.dpToPx(10), UiUtils.dpToPx(13));

        if(addressView.getVisibility() == View.VISIBLE
            || locationIcon.getVisibility() == View.VISIBLE
            || ownerIcon.getVisibility() == View.VISIBLE
            || visibilityIcon.getVisibility() == View.VISIBLE
        ) {
            height += UiUtils.dpToPxRounded(24);
        }
        // The background is 152dp tall normally; the "main" branch below measures it again to the
        // full height.
        UiUtils.measureExact(backgroundImage, width, UiUtils.dpToPxRounded(152));

        // Because addView gives a view without params the ViewGroup defaults, params is never
        // null. MATCH_PARENT reuses the parent's spec, WRAP_CONTENT measures unspecified, and a
        // fixed size measures exactly.
        for (View view : extraViews) {
            LayoutParams params = view.getLayoutParams();

            int specWidth = widthMeasureSpec;
            if (params.width == LayoutParams.MATCH_PARENT) {
                specWidth = widthMeasureSpec;
            } else if (params.width == LayoutParams.WRAP_CONTENT) {
                specWidth = 0;
            } else {
                specWidth = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            }

            int specHeight = heightMeasureSpec;
            if (params.height == LayoutParams.MATCH_PARENT) {
                specHeight = heightMeasureSpec;
            } else if (params.height == LayoutParams.WRAP_CONTENT) {
                specHeight = 0;
            } else {
                specHeight = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            }

            view.measure(specWidth, specHeight);

            height += view.getMeasuredHeight();
        }


        UiUtils.measureExact(topDivider, remainingWidth, UiUtils.dpToPxRounded(1));

        UiUtils.measureExact(bottomDivider, width, UiUtils.dpToPxRounded(1));

        // "main" mode is applied during every measure pass: 48dp less height, a background that
        // fills the whole header, hidden dividers, and a white name with a soft shadow.
        if ("main".equals(getTag())) {
            height -= UiUtils.dpToPxRounded(48);

            UiUtils.measureExact(backgroundImage, width, height);

            topDivider.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);

            nameView.setShadowLayer(UiUtils.dpToPxRounded(4), 0, UiUtils.dpToPxRounded(2), 0x33000000);
            nameView.setTextColor(0xffffffff);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * The background must be laid out first, because layoutStatsRow positions the chips against
     * its bottom.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(backgroundImage, 0, 0);

        layoutStatsRow();

        int x = UiUtils.dpToPx(16);
        int y = UiUtils.dpToPx(80);
        // Avatar
        UiUtils.layoutAt(avatarView, x, y);
        // The mini-program button starts 8dp right of the avatar and is centered on it vertically.
        UiUtils.alignVertically(miniProgramButton,  avatarView, avatarView.getRight() + UiUtils.dpToPx(8));

        // Name
        y = avatarView.getBottom() + UiUtils.dpToPx(4);
        UiUtils.layoutAt(nameView, x, y);

        // The attendance view is right-aligned with the default padding and centered vertically on
        // the name.
        UiUtils.layoutAt(attendanceView, getMeasuredWidth() - attendanceView.getMeasuredWidth() - UiUtils.getDefaultPadding(), UiUtils.getVerticalCenterOffset(nameView, attendanceView));

        // 简介
        y = nameView.getBottom() + UiUtils.dpToPx(8);
        UiUtils.layoutAt(descriptionView, x, y);
        // The info row flows left to right from 16dp. x moves past the owner and address items
        // only when they are visible, so hidden items leave no gap, and each text is centered on
        // an icon.
        y = descriptionView.getBottom() + UiUtils.dpToPxRounded(8);
        x = UiUtils.dpToPxRounded(16);
        UiUtils.layoutAt(ownerIcon, x, y);
        if(ownerIcon.getVisibility() == View.VISIBLE) {
            x += ownerIcon.getMeasuredWidth() + UiUtils.dpToPxRounded(4);
        }
        y = UiUtils.getVerticalCenterOffset(ownerIcon, ownerNameView);
        UiUtils.layoutAt(ownerNameView, x, y);
        if(ownerNameView.getVisibility() == View.VISIBLE) {
            x += ownerNameView.getMeasuredWidth() + UiUtils.dpToPxRounded(16);
        }
        y = descriptionView.getBottom() + UiUtils.dpToPxRounded(8);
        UiUtils.layoutAt(locationIcon, x, y);

        if(locationIcon.getVisibility() == View.VISIBLE) {
            x += locationIcon.getMeasuredWidth() + UiUtils.dpToPxRounded(4);
        }
        // The address is centered against the owner icon rather than the location icon, so both
        // rows share one center line.
        y = UiUtils.getVerticalCenterOffset(ownerIcon, addressView);
        UiUtils.layoutAt(addressView, x, y);

        if(addressView.getVisibility() == View.VISIBLE) {
            x += addressView.getMeasuredWidth() + UiUtils.dpToPxRounded(16);
        }
        y = descriptionView.getBottom() + UiUtils.dpToPxRounded(8);
        UiUtils.layoutAt(visibilityIcon, x, y);
        // The visibility icon is always followed by its 4dp gap, since it is never hidden here.
        x += visibilityIcon.getMeasuredWidth() + UiUtils.dpToPxRounded(4);
        y= UiUtils.getVerticalCenterOffset(visibilityIcon, visibilityView);
        UiUtils.layoutAt(visibilityView, x, y);

        layoutExtraViews();

        // The bottom divider sits just above the stack of extra views, which is the same stack
        // layoutExtraViews places.
        y = getMeasuredHeight();
        for (View view : extraViews) {
            y -= view.getMeasuredHeight();
        }
        UiUtils.layoutAt(bottomDivider, 0, y - bottomDivider.getMeasuredHeight());

        // In "main" mode the name moves to the horizontal center, 12dp below the vertical center,
        // replacing its position under the avatar.
        if ("main".equals(getTag())) {
            x = (getMeasuredWidth() - nameView.getMeasuredWidth()) / 2;
            y = (getMeasuredHeight() - nameView.getMeasuredHeight()) / 2 + UiUtils.dpToPxRounded(12);
            UiUtils.layoutAt(nameView, x, y);
        }

    }

    /**
     * Places the chips right to left from 16dp inside the right edge, with 8dp gaps, each one's
     * bottom 12dp above the background's bottom. For example, at 3x density with width 1080px, a
     * member chip 150px wide gets x = 1080-48-150 = 882, and a content chip 140px wide gets
     * 882-24-140 = 718.
     */
    private void layoutStatsRow() {
        int x = getMeasuredWidth() - UiUtils.dpToPxRounded(16);
        int y = 0;

        if (parentGroupView.getVisibility() == View.VISIBLE) {
            //父群按钮
            x = x - parentGroupView.getMeasuredWidth();
            y = backgroundImage.getBottom() - parentGroupView.getMeasuredHeight() - UiUtils.dpToPxRounded(12);
            UiUtils.layoutAt(parentGroupView, x, y);
            x = x - UiUtils.dpToPxRounded(8);
        }
        // 成员按钮
        x = x - memberCountView.getMeasuredWidth();
        y = backgroundImage.getBottom() - memberCountView.getMeasuredHeight() - UiUtils.dpToPxRounded(12);
        UiUtils.layoutAt(memberCountView, x, y);

        x = x - UiUtils.dpToPxRounded(8) - contentView.getMeasuredWidth();
        y = backgroundImage.getBottom() - contentView.getMeasuredHeight() - UiUtils.dpToPxRounded(12);
        UiUtils.layoutAt(contentView, x, y);
    }

    /**
     * Walks up from the bottom edge, so the first extra view sits lowest and each later one sits
     * above the one before it.
     */
    private void layoutExtraViews() {
        int y = getMeasuredHeight();
        for (View view : extraViews) {
            y -= view.getMeasuredHeight();
            UiUtils.layoutAt(view, 0, y);
        }
    }

    /**
     * The view becomes a child, which requests a new layout, and joins the list that measuring and
     * layout walk in order.
     */
    public void addExtraView(View view) {
        addView(view);
        extraViews.add(view);
    }

    /**
     * Any error or a null group leaves the header unchanged; otherwise the result is copied into
     * the observed model, observers are notified, and the header refreshes.
     */
    public void fetchGroup() {
        FansGroupManager.getInstance().fetchGroupInfo(groupData.groupId, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception exception, FansGroup newGroup) {
                if (exception != null || newGroup == null) {
                    return;
                }
                groupData.copyFrom(newGroup);
                groupData.notifyChanged();
                refreshContent();
            }

        });
    }

    /**
     * data must be a JSONObject, or the cast throws ClassCastException; the manager handles the
     * score first, then parses it into the ScoreInfo shown as experience.
     */
    public void setItemJSONData(Object data) {
        JSONObject payload = (JSONObject)data;
        FansGroupManager.getInstance().handleScore(payload);
        ScoreInfo model = FansGroupManager.getInstance().parseScore(payload);

        setItemData(model);
    }

    /**
     * Only notifications from a FansGroup trigger a refresh; the argument is ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (!(o instanceof FansGroup)) {
            return;
        }

        refreshContent();
    }

    /**
     * Clamps the input to 0..1 and applies its inverse: 0.25 gives the name an alpha of 0.75, and
     * 1.5 is clamped to 1, which makes the name fully transparent.
     */
    public void setNameAlpha(float alpha) {
        if (alpha < 0.0f) {
            alpha = 0.0f;
        } else if (alpha > 1.0f) {
            alpha = 1.0f;
        }

        nameView.setAlpha(1.0f - alpha);
    }

    public void setContentClickListenr(ErrorCallback callback) {
    }

    /**
     * A fixed 120×44dp tile showing a group's avatar with a child-group badge, its name and its
     * member count; a tap opens that group by id. As an inner class, it reads the outer header's
     * group theme for its first colors.
     */
    class ChildGroupItem extends WaBaseRecycleItem<FansGroup> {

        private final int mWidth = UiUtils.dpToPxRounded(120);
        private final int mHeight = UiUtils.dpToPxRounded(44);
        private final int mAvatarSize = UiUtils.dpToPxRounded(36);
        private final int mPadding = UiUtils.dpToPxRounded(8);

        private GradientDrawable mBgDrawable = new GradientDrawable();
        private AvatarView mAvatarView;
        private TextView mName;
        private TextView mMemberCount;
        private ImageView mChildTag;

        public ChildGroupItem(@NonNull Context context) {
            super(context);

            mBgDrawable.setCornerRadius(UiUtils.dpToPxRounded(6));

            setBackground(mBgDrawable);

            mAvatarView = new AvatarView(context);
            addView(mAvatarView);

            mName = new TextView(context);
            mName.setTextSize(12);
            mName.setEllipsize(TextUtils.TruncateAt.END);
            mName.setSingleLine();
            addView(mName);

            mMemberCount = new TextView(context);
            mMemberCount.setTextSize(11);
            mMemberCount.setEllipsize(TextUtils.TruncateAt.END);
            mMemberCount.setSingleLine();
            addView(mMemberCount);

            mChildTag = new ImageView(context);
            mChildTag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mChildTag.setImageResource(R.drawable.child_group_tag);
            addView(mChildTag);

            // The first colors come from the header's group theme; updateColor or updateTextColor
            // can override them later.
            updateColor(groupData.themeModel.getBgColor());

            setOnItemClickListener(new WaRecycleView.OnItemClickListener<FansGroup>() {
                @Override
                public void onItemClick(FansGroup item, View view) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }

                    // After the fast-click guard, the tapped group opens by id through the
                    // manager's default route.
                    FansGroupManager.getInstance().openGroupByIdDefault(getContext(), item.groupId);
                }
            });

        }

        public void updateColor(int bgColor) {
            mBgDrawable.setColor(ColorUtils.getBackgroundColor(bgColor));

            mName.setTextColor(ColorUtils.getPrimaryColor(bgColor));
            mMemberCount.setTextColor(ColorUtils.getSecondaryColor(bgColor));
        }

        /**
         * True gives white text, and false gives dark gray; the member count uses the same color
         * at 0xbf alpha, about 75% opacity.
         */
        public void updateTextColor(boolean isAvatarBgColor) {
            if (isAvatarBgColor) {
                mName.setTextColor(0xffffffff);
                mMemberCount.setTextColor(0xbfffffff);
            } else {
                mName.setTextColor(0xff424242);
                mMemberCount.setTextColor(0xbf424242);
            }
        }

        /**
         * The member count uses the same threshold as formatCount but no line break: 9999 shows
         * "成员9999", and 12345 shows "成员1万".
         */
        @Override
        protected void onModelChanged(FansGroup model) {
            mName.setText(model.name);

            int memBer = model.size;

            String memText = "成员" + memBer;

            if(memBer>10000) {
                memText = "成员"+ memBer / 10000 + "万";
            }
            mMemberCount.setText(memText);

            updateAvatar(model.avatar);

            mAvatarView.setBorderColor(model.themeModel.getBgColor(), model.themeModel.getHighlightColor());
        }

        /**
         * An empty URL shows the default avatar. While offline the method returns without loading,
         * so the view keeps whatever image it already had.
         */
        private void updateAvatar(String url) {
            if (TextUtils.isEmpty(url)) {
                mAvatarView.setImageResource(R.drawable.expert_room_default_avatar);

                return;
            }

            if (ClickGuard.isNetworkUnavailable(getContext())) {
                return;
            }

            CircleCropTransformation transform = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);

            RequestOptions options = new RequestOptions().error(R.drawable.expert_room_default_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(transform);

            Glide.with(getContext()).load(url).apply(options).into(mAvatarView);
        }

        /**
         * The incoming specs are ignored and the tile is always 120×44dp. Each text line is
         * exactly 120 - 36 - 2×8 - 6 = 62dp wide.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            UiUtils.measureSquare(mAvatarView, mAvatarSize);

            int remainingWidth = mWidth - mAvatarView.getMeasuredWidth() - mPadding * 2 - UiUtils.dpToPxRounded(6);
            mName.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY), 0);
            mMemberCount.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY), 0);
            UiUtils.measureSquare(mChildTag, UiUtils.dpToPxRounded(12));

            setMeasuredDimension(mWidth, mHeight);
        }

        /**
         * The avatar is 8dp from the left and centered vertically, and the badge sits on its
         * bottom-right corner. The name and count form one block with a 2dp gap, centered
         * vertically, 6dp right of the avatar.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            UiUtils.layoutAt(mAvatarView, mPadding, (getMeasuredHeight() - mAvatarView.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(mChildTag, mAvatarView.getRight() - mChildTag.getMeasuredWidth(), mAvatarView.getBottom() - mChildTag.getMeasuredHeight());

            int blockHeight = mName.getMeasuredHeight() + mMemberCount.getMeasuredHeight() + UiUtils.dpToPxRounded(2);
            int x = mAvatarView.getRight() + UiUtils.dpToPxRounded(6);
            int y = (getMeasuredHeight() - blockHeight) / 2;
            UiUtils.layoutAt(mName, x, y);
            y = mName.getBottom() + UiUtils.dpToPxRounded(2);
            UiUtils.layoutAt(mMemberCount, x, y);
        }
    }
}
