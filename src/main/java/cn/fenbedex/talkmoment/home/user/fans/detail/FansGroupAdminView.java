/*
 * Builds the fans-group admin page: a title bar above a scroll view that holds a vertical stack of
 * setting rows for one FansGroup. Each row either opens another view through TalkUiManager, or
 * sends a change to the server and writes the result into the shared FansGroup model when the
 * reply has no error. The inner settings view observes that model, registering in its constructor
 * and on attach and deregistering on detach, and refreshes the privacy label and secret-code row
 * when notified. Its own onMeasure and onLayout stack the rows with fixed dp gaps. Callers should
 * set the header view before a location change can complete, and may set an exit listener that
 * fires after quitting as holder succeeds.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import unnamed.StringUtils;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.MemberSearchLoader;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListProvider;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupEditView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupRelationshipView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.FansGroupLocationView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.GroupSettings;
import unnamed.InputDialog;
import unnamed.SettingItemView;
import unnamed.SlidePanel;
import unnamed.SwitchSettingItem;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Fans group admin settings page
 */

public class FansGroupAdminView extends LinearLayout{

    private TitleBar2 titleBar;
    private ScrollView scrollView;
    private FansGroupSettingsView settingsView;
    private WaFansGroupHeaderView fansGroupHeaderView;

    /**
     * Puts the title bar above a scroll view that takes the remaining height, and builds the
     * settings view from groupModel at once; the inner constructor dereferences the model, so it
     * must not be null.
     */
    public FansGroupAdminView(@NonNull Context context, FansGroup groupModel) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(0xFFF1F3F5);

        this.titleBar = new TitleBar2(context);
        this.titleBar.setTitle("超级管理工具");
        this.addView(this.titleBar, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.scrollView = new ScrollView(context);
        // A height of 0 with weight 1 makes the scroll view fill exactly what the title bar
        // leaves.
        this.addView(this.scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        this.settingsView = new FansGroupSettingsView(context, groupModel);
        // Wrap-content height lets the settings view report the full summed height from its
        // onMeasure, which the scroll view then scrolls through.
        this.scrollView.addView(this.settingsView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Forwards the listener to the inner view, which calls it with null once the server has
     * answered the quit-holder request.
     */
    public void setOnAuditorExitListener(final ResultCallback listener)
    {
        settingsView.setExitListener(listener);

    }

    /**
     * Must be called before a location change is confirmed by the server, because that path calls
     * updateGroup on the header view without a null check; the group-info editor also receives
     * this header view.
     */
    public void setFansGroupHeaderView(final WaFansGroupHeaderView headerView) {
        fansGroupHeaderView = headerView;
        settingsView.setHeaderView(headerView);
    }

    /**
     * Vertical stack of setting rows for one FansGroup, placed by its own onMeasure and onLayout
     * rather than by FrameLayout gravity. As an Observer of the model it keeps the
     * privacy-dependent rows in step with model changes.
     */
    static class FansGroupSettingsView extends FrameLayout implements Observer {
        private TextView locationText;
        /**
         * Address read from the model's location JSON at construction; stays empty when location
         * is null or has no address key.
         */
        private String address;
        private WaFansGroupHeaderView headerView;

        public boolean enabled = true;
        /**
         * Pre-fill for the secret-code dialog: empty at first and after a successful submit, and
         * it holds the last code whose submit failed.
         */
        private String visibilityCode = "";
        private FansGroup groupModel;
        private SettingItemView privacyItem;
        private SettingItemView hideCodeItem;
        private SettingItemView groupInfoItem;
        private FansGroupTagView groupListView;
        private SettingItemView sourceItem;
        private TextView sourceCountText;
        private SwitchSettingItem sourcePublicSwitch;
        private SettingItemView relationItem;
        private TextView relationCountText;
        private SwitchSettingItem autoContributeSwitch;
        private SettingItemView badgeItem;
        private SettingItemView removeMemberItem;
        private SwitchSettingItem publicMembersSwitch;
        /**
         * Turns true only after the first server sync of the visibility flags; until then the
         * members switch ignores its own changes.
         */
        private boolean initialized;
        private SettingItemView quitAdminItem;
        /**
         * Called with null after quitting as holder succeeds; null means nobody is told.
         */
        private ResultCallback exitListener;
        private SettingItemView locationItem;
        private ImageView locationIcon;

        public FansGroupSettingsView(@NonNull final Context context, final FansGroup groupModel) {
            super(context);

            this.groupModel = groupModel;
            // Registers right away; onAttachedToWindow registers again and onDetachedFromWindow
            // removes the registration.
            this.groupModel.addObserver(this);

            this.privacyItem = new SettingItemView(context, "隐私设置");
            final TextView privacyText = new TextView(this.getContext());
            privacyText.setTextColor(0xFFA6A6A6);
            privacyText.setTextSize(12);


            // Private takes precedence over invisible: a group reporting both shows 私密 (private),
            // invisible alone shows 可见, neither shows 公开 (public). update() applies the same rule.
            privacyText.setText(groupModel.isPrivate() ? "私密" : (groupModel.isInvisible() ? "可见" : "公开"));
            this.privacyItem.setAddOn(privacyText);

            this.privacyItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // A fresh privacy view on every tap, given the same model object this view
                    // observes.
                    PrivacySettingsView privacySettingsView = new PrivacySettingsView(FansGroupSettingsView.this.getContext(), FansGroupSettingsView.this.groupModel);
                    TalkUiManager.getInstance().showView(privacySettingsView);
                }
            });
            this.addView(this.privacyItem);

            this.hideCodeItem = new SettingItemView(this.getContext(), "设置暗号");
            this.hideCodeItem.setOnClickListener(new DebouncedClickListener() {

                @Override
                public void onSafeClick(View v) {
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;
                    FansGroupSettingsView.this.showHideCodeDialog();
                }
            });
            // The secret-code row applies only to groups that are not public; update() re-applies
            // this rule, and onMeasure and onLayout skip the row while it is GONE.
            if(!groupModel.isPublic()) {
                this.hideCodeItem.setVisibility(View.VISIBLE);
            }else{
                this.hideCodeItem.setVisibility(View.GONE);
            }
            this.addView(this.hideCodeItem);

            this.groupInfoItem = new SettingItemView(context, "圈子资料");
            this.groupInfoItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;
                    // The editor gets whatever header view was set so far, so setHeaderView has to
                    // run before this tap for it to be passed on.
                    GroupEditView groupEditView = new GroupEditView(FansGroupSettingsView.this.getContext(), FansGroupSettingsView.this.groupModel);
                    groupEditView.setFansGroupHeaderView(FansGroupSettingsView.this.headerView);
                    TalkUiManager.getInstance().showView(groupEditView);
                }
            });
            this.addView(this.groupInfoItem);

            // The tag view reads its groups from this model; onMeasure gives it the exact pixel
            // width instead of the incoming spec.
            this.groupListView = new FansGroupTagView(context, false);
            this.groupListView.setGroupModel(groupModel);
            this.addView(this.groupListView);

            this.sourceItem = new SettingItemView(context, "内容源");
            this.sourceCountText = new TextView(this.getContext());
            // Initial count only; refreshCounts() recomputes it when the source manager popup is
            // removed.
            this.sourceCountText.setText(String.valueOf(this.groupModel.getObservedGroupTotal()));
            this.sourceCountText.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.sourceItem.setAddOn(this.sourceCountText);

            this.sourceItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ClickGuard.isFastClick())
                        return;
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;
                    WaFansGroupSourceManageView sourceView = new WaFansGroupSourceManageView(context, FansGroupSettingsView.this.groupModel);
                    // The popup's removal callback is the only refresh hook, so counts changed
                    // inside the popup show up only after it closes.
                    TalkUiManager.getInstance().showPopup(sourceView, new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            refreshCounts();
                        }
                    });
                }
            });
            this.addView(this.sourceItem);

            this.sourcePublicSwitch = new SwitchSettingItem(context, "公开为其他圈子的内容源");
            // The state is seeded before the listener is attached, so reading canBeObserved here
            // sends no request.
            this.sourcePublicSwitch.setChecked(groupModel.canBeObserved());
            this.sourcePublicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Every toggle posts a JSON body of uid, group id and the new flag; the switch
                    // stays at the user's choice whatever the server answers.
                    JSONObject content = new JSONObject();
                    try {
                        content.put("uid", AppSettings.getUid());
                        content.put("group", FansGroupSettingsView.this.groupModel.groupId);
                        content.put("can_observed", isChecked);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ApiClient.postUncached("https://chatbot.api.example/group/can_observed/put", content.toString(), new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception err, String content) {
                            // Network errors and empty bodies return silently, leaving the model
                            // at its old value.
                            if (err != null || content == null) {
                                return;
                            }

                            JSONObject json = ClickGuard.parseObject(content);
                            String errorText = ClickGuard.getErrorMessage(json);
                            // Success means getErrorMessage found no error text in the parsed
                            // reply; otherwise the message is shown in a red toast and the model
                            // is left alone.
                            if (TextUtils.isEmpty(errorText)) {
                                FansGroupSettingsView.this.groupModel.setCanBeObserved(isChecked);
                            } else {
                                TalkUiManager.getInstance().showRedToast(errorText);
                            }
                        }
                    });
                    // This toast is shown as soon as the request is sent, before any reply, so it
                    // reflects the requested state, not the confirmed one.
                    if (isChecked) {
                        TalkUiManager.getInstance().showResultToast("其他圈子可以自动转载你的帖子");
                    } else {
                        TalkUiManager.getInstance().showResultToast("其他圈子不能自动转载你的帖子");
                    }
                }
            });
            this.addView(this.sourcePublicSwitch);

            this.relationItem = new SettingItemView(context, "圈子关系");
            this.relationItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ClickGuard.isFastClick())
                        return;
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;
                    WaFansGroupRelationshipView relationshipView = new WaFansGroupRelationshipView(FansGroupSettingsView.this.getContext(), FansGroupSettingsView.this.groupModel);
                    TalkUiManager.getInstance().showPopup(relationshipView, new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            FansGroupSettingsView.this.refreshCounts();
                        }
                    });
                }
            });
            this.relationCountText = new TextView(this.getContext());
            FansGroup.GroupPage page = this.groupModel.page;
            if (page != null) {
                // The relation count is offset plus totalCount of the model's page, e.g. offset 20
                // and totalCount 5 shows 25; with no page it shows 0. refreshCounts() uses the
                // same formula.
                int total = page.offset + page.totalCount;
                this.relationCountText.setText(String.valueOf(total));
            } else {
                this.relationCountText.setText("0");
            }
            this.relationCountText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.relationItem.setAddOn(this.relationCountText);
            this.addView(this.relationItem);


            this.autoContributeSwitch = new SwitchSettingItem(context, "加精帖自动投稿到父圈");
            // The auto-contribute state is read from page.hasMore, and with no page the switch
            // starts unchecked; it is seeded before its listener is attached, so this sends no
            // request.
            if (page == null) {
                this.autoContributeSwitch.setChecked(false);
            } else {
                this.autoContributeSwitch.setChecked(page.hasMore);
            }

            this.autoContributeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Same request shape as the source switch but carrying can_contribute; no
                    // toast is shown before the reply here.
                    JSONObject content = new JSONObject();
                    try {
                        content.put("uid", AppSettings.getUid());
                        content.put("group", FansGroupSettingsView.this.groupModel.groupId);
                        content.put("can_contribute", isChecked);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ApiClient.postUncached("https://chatbot.api.example/group/can_contribute/parent/put", content.toString(), new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception err, String content) {
                            if (err != null || content == null) {
                                return;
                            }

                            JSONObject json = ClickGuard.parseObject(content);
                            String errorText = ClickGuard.getErrorMessage(json);
                            if (TextUtils.isEmpty(errorText)) {
                                // On success the flag is written back only when a page exists;
                                // without one the local model keeps no record of the new state.
                                if (FansGroupSettingsView.this.groupModel.page != null) {
                                    FansGroupSettingsView.this.groupModel.page.hasMore = isChecked;
                                }
                            } else {
                                TalkUiManager.getInstance().showRedToast(errorText);
                            }
                        }
                    });
                }
            });
            this.addView(this.autoContributeSwitch);

            locationItem = new SettingItemView(context,"圈子所在位置");
            locationIcon = new ImageView(getContext());
            locationIcon.setBackgroundResource(R.drawable.location_black_large);
            FrameLayout.LayoutParams locationIconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            locationIcon.setLayoutParams(locationIconParams);
            locationText = new TextView(getContext());
            locationText.setTextColor(0xff808080);
            locationText.setTextSize(14);
            locationText.setEllipsize(TextUtils.TruncateAt.END);
            locationIcon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            JSONObject location = this.groupModel.location;
            address = "";
            if (location != null) {
                try {
                    // getString throws when the key is missing, which leaves address as the empty
                    // string assigned just above.
                    address = location.getString("address");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With no address the label stays empty and the icon is hidden.
            if (address != null && !address.equals("")) {

                locationText.setText(address);
                locationIcon.setVisibility(VISIBLE);
                Log.e("address",address);
            } else {
                locationIcon.setVisibility(GONE);
            }
            locationItem.setAddOn(locationText);
            locationItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ClickGuard.isFastClick()){
                        return;
                    }
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;

                    LocationManager locationManager = (LocationManager) FansGroupSettingsView.this.getContext().getSystemService(Context.LOCATION_SERVICE);

                    // Tap flow: with GPS off, offer to open the system location settings; with GPS
                    // on but neither location permission granted, request them; only with GPS on
                    // and at least one permission does the location picker open.
                    boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnable) {
                        ConfirmDialog dialog = TalkUiManager.getInstance().createActionPopup();
                        // No popup could be created, so the tap does nothing.
                        if (dialog == null) {
                            return;
                        }
                        dialog.setContentText("开启定位服务，获取精准定位")
                                .setOkClickListener(new ErrorCallback() {
                                    @Override
                                    public void onError(Exception err) {
                                        // Tries the location-source settings screen first and
                                        // falls back to the general settings screen when no
                                        // activity handles it; a failure of the fallback is
                                        // ignored.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        try {
                                            FansGroupSettingsView.this.getContext().startActivity(intent);
                                        } catch (ActivityNotFoundException e1) {
                                            intent.setAction(Settings.ACTION_SETTINGS);
                                            try {
                                                FansGroupSettingsView.this.getContext().startActivity(intent);
                                            } catch (Exception e2) {

                                            }
                                        }
                                    }
                                }).
                                show();
                    } else {
                        int locationPermission = ActivityCompat.checkSelfPermission(FansGroupSettingsView.this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                        int locationPermission1 = ActivityCompat.checkSelfPermission(FansGroupSettingsView.this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                        // Either permission is enough to go on; the request below asks for both.
                        if (locationPermission != PackageManager.PERMISSION_GRANTED && locationPermission1 != PackageManager.PERMISSION_GRANTED) {
                            // The context must be an Activity for this cast. The grant arrives in
                            // that Activity's permission callback under request code 6, and this
                            // view does not reopen the picker by itself, so the user has to tap
                            // again.
                            ActivityCompat.requestPermissions((Activity) FansGroupSettingsView.this.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 6);
                        } else {
                            String loc = null;
                            // Hands the picker the current address, or null when the model has no
                            // location JSON.
                            if(FansGroupSettingsView.this.groupModel.location != null){
                                loc = FansGroupSettingsView.this.groupModel.location.optString("address");
                            }
                            FansGroupLocationView locationView = new FansGroupLocationView(context,loc);
                            locationView.setListener(new ResultCallback<LocationModel>() {
                                @Override
                                public void onResult(final LocationModel data) {

                                    try {
                                        JSONObject jo = new JSONObject();
                                        // This request takes the uid from UserManager, while the
                                        // other requests in this view take it from AppSettings.
                                        jo.put("uid", UserManager.getInstance().getUserId());
                                        jo.put("group",FansGroupSettingsView.this.groupModel.groupId);
                                        jo.put("address",data.getName());
                                        // The model's location is changed before the request is
                                        // sent, so groupModel holds the picked name even if the
                                        // server rejects it; the label and icon below change only
                                        // when err_no is 0.
                                        JSONObject json = FansGroupSettingsView.this.groupModel.location;
                                        if (json == null) {
                                            json = new JSONObject();
                                        }
                                        json.put("address",data.getName());
                                        FansGroupSettingsView.this.groupModel.location = json;
                                        ApiClient.postNoRetry("https://chatbot.api.example/group/location/put", jo.toString(), new ApiClient.ResultCallback() {
                                            @Override
                                            public void onResult(Exception err, String content) {
                                                if(err != null || content == null)
                                                    return;
                                                try {
                                                    JSONObject json = new JSONObject(content);
                                                    int code = json.getInt("err_no");
                                                    // Any nonzero err_no ends here without touching the
                                                    // UI; a reply that is not valid JSON or lacks err_no
                                                    // lands in the catch below.
                                                    if (code != 0) {
                                                        return;
                                                    }
                                                    locationText.setText(data.getName());
                                                    locationText.requestLayout();

                                                    // An empty picked name hides the icon, matching the
                                                    // constructor's rule for an empty address.
                                                    if (data.getName().equals("")) {
                                                        locationIcon.setVisibility(GONE);
                                                    } else {
                                                        locationIcon.setVisibility(VISIBLE);
                                                    }
                                                    // Closes the picker, refreshes the main view, resets
                                                    // the manager's current group and pushes the updated
                                                    // model to the header; headerView must have been set
                                                    // through setHeaderView or this line throws.
                                                    TalkUiManager.getInstance().dismissCurrent();
                                                    TalkUiManager.getInstance().container.getMainView().refresh();
                                                    FansGroupManager.getInstance().resetCurrentGroup();
                                                    FansGroupSettingsView.this.headerView.updateGroup(FansGroupSettingsView.this.groupModel);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            TalkUiManager.getInstance().showView(locationView);
                        }
                    }
                }
            });
            this.addView(this.locationItem);

            this.badgeItem = new SettingItemView(context, "专属头衔授予");
            this.badgeItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ClickGuard.isFastClick())
                        return;
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;
                    MemberListView view = new MemberListView(context);
                    // Both the list source and the search loader are built for this group's id and
                    // handed to the member list view together.
                    WaMemberListProvider provider = new WaMemberListProvider(FansGroupSettingsView.this.groupModel.groupId, true);
                    MemberSearchLoader searchProvider = new MemberSearchLoader(FansGroupSettingsView.this.groupModel.groupId);
                    view.setMemberSources(provider, searchProvider);
                    TalkUiManager.getInstance().showView(view);
                }
            });
            this.addView(this.badgeItem);

            this.removeMemberItem = new SettingItemView(context, "移除成员");
            this.removeMemberItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ClickGuard.isFastClick())
                        return;
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;
                    // Shows the member picker scoped to this group's id.
                    WaGroupMemberPickView memberPopView = new WaGroupMemberPickView(context, 1, FansGroupSettingsView.this.groupModel.groupId, new ResultCallback<List<WaUserInfoModel>>() {
                        public void onResult(List<WaUserInfoModel> obj) {
                        }
                    });
                    TalkUiManager.getInstance().showView(memberPopView);
                }
            });
            this.addView(this.removeMemberItem);

            this.publicMembersSwitch = new SwitchSettingItem(this.getContext(), 0, "公开我圈子的成员");
            this.publicMembersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Drops changes until the first sync completes, so the setChecked inside the
                    // sync callback is never written back to the server.
                    if (!FansGroupSettingsView.this.initialized) {
                        return;
                    }
                    GroupSettings.getInstance().setMembersVisibility(isChecked);
                }
            });
            this.addView(this.publicMembersSwitch);

            // Order inside the callback matters: setChecked runs while initialized is still false,
            // and only then is the flag opened; swapping the two lines would echo the server's own
            // value back through setMembersVisibility. joinedVisible is not used here.
            GroupSettings.getInstance().syncGroupVisibility(new FlaggedResultCallback<Boolean, Boolean>() {
                @Override
                public void onResult(Boolean membersVisible, Boolean joinedVisible) {
                    FansGroupSettingsView.this.publicMembersSwitch.setChecked(membersVisible);
                    FansGroupSettingsView.this.initialized = true;
                }
            });

            this.quitAdminItem = new SettingItemView(context, "退出圈主");
            this.quitAdminItem.setArrowVisible(false);

            // Shown only when the group is selected and hostJson is null or has no keys; a
            // confirmed quit hides it again.
            if(groupModel.selected && (groupModel.hostJson == null || !groupModel.hostJson.keys().hasNext())){
                this.quitAdminItem.setVisibility(VISIBLE);
            }else{
                this.quitAdminItem.setVisibility(GONE);
            }

            this.quitAdminItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ClickGuard.isFastClick()){
                        return;
                    }
                    if(ClickGuard.isContextDestroyed(FansGroupSettingsView.this.getContext()))
                        return;
                    if(groupModel == null){
                        return;
                    }
                    // The dialog's own callback is null; the quit action is wired to its action
                    // button instead.
                    final ConfirmDialog dialog = TalkUiManager.getInstance()
                            .showConfirmDialog("确认退出圈主吗?", (SlidePanel.Callback) null);
                    dialog.getActionButton().setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            // untakeHolder reports back through the callback; the dialog is
                            // dismissed right after the call, without waiting for that result.
                            FansGroupManager.untakeHolder(groupModel.groupId, new ResultCallback() {
                                @Override
                                public void onResult(Object result) {

                                    // In the result callback the local state follows the quit: the
                                    // row is hidden, selected is cleared, the current uid is
                                    // dropped from auditors, the tag subscription is cleared, and
                                    // then the exit listener is told.
                                    FansGroupSettingsView.this.quitAdminItem.setVisibility(GONE);
                                    TalkUiManager.getInstance().showDarkToast("退出成功");
                                    groupModel.selected = false;
                                    FansGroupSettingsView.this.removeSelfFromMembers();
                                    FansGroupManager.getInstance().setTagSubscribed(groupModel.groupId, false);

                                    if(FansGroupSettingsView.this.exitListener != null){
                                        FansGroupSettingsView.this.exitListener.onResult(null);
                                    }

                                    TalkUiManager.getInstance().isFeatureClassShowing(FansGroupAdminView.class);
                                }
                            });
                            dialog.dismiss();
                        }
                    });
                }
            });
            this.addView(this.quitAdminItem);
        }

        /**
         * Recomputes both count labels from the model, using the same formulas as the constructor;
         * called when the source or relationship popup is removed.
         */
        private void refreshCounts() {
            this.sourceCountText.setText(String.valueOf(this.groupModel.getObservedGroupTotal()));

            FansGroup.GroupPage page = this.groupModel.page;
            if (page != null) {
                int total = page.offset + page.totalCount;
                this.relationCountText.setText(String.valueOf(total));
            } else {
                this.relationCountText.setText("0");
            }
        }

        public void setHeaderView(WaFansGroupHeaderView headerView)
        {
            this.headerView = headerView;
        }

        /**
         * Re-registers after a detach and calls update directly, so the privacy label and
         * secret-code row reflect any model change missed while detached.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            this.groupModel.addObserver(this);
            this.update(this.groupModel, null);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Deregisters so the model stops notifying a view that has left the window; the
            // constructor's registration is removed by this as well.
            this.groupModel.deleteObserver(this);
            super.onDetachedFromWindow();
        }

        /**
         * Height is the sum of every row's measured height plus fixed dp gaps; hideCodeItem,
         * groupListView and quitAdminItem count only when visible, and every other row is always
         * measured with the parent width spec and an unspecified height. Example: with those three
         * hidden, the fixed gaps add up to 8+1+1+1+16+8+32 = 67dp on top of the row heights.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            int heightTotal = 0;
            this.privacyItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal += this.privacyItem.getMeasuredHeight();

            if(this.hideCodeItem.getVisibility() == View.VISIBLE) {
                heightTotal += UiUtils.dpToPxRounded(1);
                this.hideCodeItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
                heightTotal += this.hideCodeItem.getMeasuredHeight();
            }
            // 8dp of space after the privacy block, whether or not the secret-code row is shown.
            heightTotal += UiUtils.dpToPxRounded(8);
            this.groupInfoItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal += this.groupInfoItem.getMeasuredHeight() + UiUtils.dpToPxRounded(1);
            if(this.groupListView.getVisibility() == VISIBLE){
                UiUtils.measureExact(groupListView, width, MeasureSpec.UNSPECIFIED);
                heightTotal += groupListView.getMeasuredHeight()+ UiUtils.dpToPxRounded(1);
            }
            this.sourceItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal +=  sourceItem.getMeasuredHeight() + UiUtils.dpToPxRounded(1);
            this.sourcePublicSwitch.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal += this.sourcePublicSwitch.getMeasuredHeight();
            this.relationItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal += relationItem.getMeasuredHeight() + UiUtils.dpToPxRounded(1);
            this.autoContributeSwitch.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            // Two 8dp gaps are reserved after the auto-contribute switch.
            heightTotal += autoContributeSwitch.getMeasuredHeight()+ UiUtils.dpToPxRounded(8)+ UiUtils.dpToPxRounded(8);
            locationItem.measure(widthMeasureSpec,MeasureSpec.UNSPECIFIED);
            heightTotal += locationItem.getMeasuredHeight();
            this.badgeItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal += this.badgeItem.getMeasuredHeight();
            this.removeMemberItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal += this.removeMemberItem.getMeasuredHeight();

            this.publicMembersSwitch.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            heightTotal += this.publicMembersSwitch.getMeasuredHeight() + UiUtils.dpToPxRounded(8);

            if(this.quitAdminItem.getVisibility() == VISIBLE){
                this.quitAdminItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
                heightTotal += this.quitAdminItem.getMeasuredHeight();
            }

            // Trailing 32dp of bottom space below the last row.
            heightTotal += UiUtils.dpToPxRounded(32);
            this.setMeasuredDimension(width, heightTotal);
        }

        /**
         * Rows are stacked from the top in a different order from onMeasure: group info, tag list,
         * source rows, relation rows, location, badge, remove member, members switch, then privacy
         * and the secret code, and the quit row last. The gaps here are written separately from
         * the ones summed in onMeasure, so changing the spacing means editing both methods.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            int offsetY = 0;
            UiUtils.layoutAt(this.groupInfoItem, 0, offsetY);
            offsetY += this.groupInfoItem.getMeasuredHeight() + UiUtils.dpToPxRounded(1);

            if(this.groupListView.getVisibility() == VISIBLE)
            {
                UiUtils.layoutAt(this.groupListView, 0, offsetY);
                offsetY += this.groupListView.getMeasuredHeight() + UiUtils.dpToPxRounded(1);
            }

            offsetY += UiUtils.dpToPxRounded(8); // 分隔空白间距
            UiUtils.layoutAt(this.sourceItem, 0, offsetY);
            offsetY += this.sourceItem.getMeasuredHeight() + UiUtils.dpToPxRounded(1);

            UiUtils.layoutAt(this.sourcePublicSwitch, 0, offsetY);
            offsetY += this.sourcePublicSwitch.getMeasuredHeight() + UiUtils.dpToPxRounded(1);
            offsetY += UiUtils.dpToPxRounded(8); // 分隔空白间距

            UiUtils.layoutAt(this.relationItem, 0, offsetY);
            offsetY += this.relationItem.getMeasuredHeight() + UiUtils.dpToPxRounded(1);

            UiUtils.layoutAt(this.autoContributeSwitch, 0, offsetY);
            offsetY += this.autoContributeSwitch.getMeasuredHeight()+ UiUtils.dpToPxRounded(8);

            UiUtils.layoutAt(locationItem,0,offsetY);
            offsetY += locationItem.getMeasuredHeight() + UiUtils.dpToPxRounded(8);

            UiUtils.layoutAt(this.badgeItem, 0, offsetY);
            offsetY += this.badgeItem.getMeasuredHeight();

            UiUtils.layoutAt(this.removeMemberItem, 0, offsetY);
            offsetY += this.removeMemberItem.getMeasuredHeight();
            UiUtils.layoutAt(this.publicMembersSwitch, 0, offsetY);
            offsetY += this.publicMembersSwitch.getMeasuredHeight() + UiUtils.dpToPxRounded(8);

            UiUtils.layoutAt(this.privacyItem, 0, offsetY);
            offsetY += this.privacyItem.getMeasuredHeight();

            // The secret-code row and its 1dp divider are placed only while the row is visible.
            if(this.hideCodeItem.getVisibility() == View.VISIBLE) {
                offsetY += UiUtils.dpToPxRounded(1);
                UiUtils.layoutAt(this.hideCodeItem, 0, offsetY);
                offsetY += this.hideCodeItem.getMeasuredHeight();
            }

            offsetY += UiUtils.dpToPxRounded(8); // 分隔空白间距

            // The quit row goes 8dp below the privacy or secret-code row and is skipped while
            // hidden.
            if(this.quitAdminItem.getVisibility() == VISIBLE){
                UiUtils.layoutAt(this.quitAdminItem, 0, offsetY);
            }
        }

        private void showHideCodeDialog() {

            // Pre-filled with visibilityCode, so after a failed submit of, say, ABC the dialog
            // opens showing ABC instead of an empty field.
            final InputDialog dialog = TalkUiManager.getInstance().showDialogWithTitle(getContext(), visibilityCode, "设置暗号", null);
            // Plain text input with the caps-characters flag, which asks the keyboard for
            // upper-case letters.
            dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            dialog.getActionButton().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    String text = dialog.getText();
                    // Empty input is refused with a toast and the dialog stays open.
                    if(StringUtils.isEmpty(text))
                    {
                        TalkUiManager.getInstance().showResultToast("暗号不能为空");
                        return;
                    }

                    // The dialog closes as soon as the request is sent; the outcome arrives later
                    // as a toast from the callback.
                    submitVisibilityCode(text);

                    dialog.dismiss();
                }
            });
        }

        /**
         * Sends the code as a GET query parameter escaped with Uri.encode, so spaces, '&' or
         * non-ASCII characters stay inside the value; uid and group id are appended unescaped.
         */
        private void submitVisibilityCode(final String code) {
            //将visibility_code使用UTF-8编码
            ApiClient.get("https://chatbot.api.example/group/visibility/code/put?uid=" + AppSettings.getUid()+"&group=" + FansGroupSettingsView.this.groupModel.groupId+"&visibility_code="+Uri.encode(code), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception err, String content) {
                    // Any reply that isSuccess does not accept takes the failure branch, which
                    // keeps the code so the next dialog is pre-filled with it.
                    if(ClickGuard.isSuccess(content))
                    {
                        TalkUiManager.getInstance().showDarkToast("暗号设置成功");
                        visibilityCode = "";
                    }
                    else
                    {
                        visibilityCode = code;
                        TalkUiManager.getInstance().showRedToast("暗号设置失败，请重新设置");
                    }
                }
            });
        }

        /**
         * Rebuilds groupModel.auditors without the current user's uid. Entries that are not JSON
         * objects throw in getJSONObject and are dropped too, and entries without a uid read as 0
         * through optInt. Example: [{uid:5},{uid:9}] with own uid 9 becomes [{uid:5}].
         */
        private void removeSelfFromMembers()
        {
            org.json.JSONArray newAuditors = new org.json.JSONArray();
            org.json.JSONArray currentAuditors = this.groupModel.auditors;
            // With no auditors list there is nothing to remove.
            if(currentAuditors == null)
                return;

            for(int i = 0; i < currentAuditors.length(); ++i)
            {
                try
                {
                    org.json.JSONObject ob = currentAuditors.getJSONObject(i);
                    if(ob.optInt("uid") == AppSettings.getUid())
                    {
                        continue;
                    }
                    newAuditors.put(ob);
                }
                catch (JSONException e1)
                {

                }
            }

            // Equal lengths mean nothing was filtered out, so the model keeps its original array
            // object.
            if(newAuditors.length() == groupModel.auditors.length())
                return;

            this.groupModel.auditors = newAuditors;
        }

        public void setExitListener(ResultCallback listener)
        {
            this.exitListener = listener;
        }

        /**
         * Observer callback: ignores any Observable that is not a FansGroup and refreshes only the
         * privacy label and the secret-code row's visibility, not the counts or switches.
         */
        public void update(Observable o, Object arg) {
            if (o instanceof FansGroup) {
                FansGroup groupModel = (FansGroup) o;
                // Relies on the add-on set in the constructor being a TextView.
                TextView privacyText = (TextView) this.privacyItem.getAddOn();
                privacyText.setText(groupModel.isPrivate() ? "私密" : (groupModel.isInvisible() ? "可见" : "公开"));
                if(!groupModel.isPublic()) {
                    this.hideCodeItem.setVisibility(View.VISIBLE);
                }else{
                    this.hideCodeItem.setVisibility(View.GONE);
                }
            }
        }
    }

}
