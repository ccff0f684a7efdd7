/*
 * Builds the post-settings strip for the UGC editor. A horizontally scrolling settings bar sits
 * above a horizontal list of chosen fan groups, 7dp below it. The bar holds a square-visibility
 * toggle, a location button and a sync-to-location-circle toggle. Each choice is kept as the text
 * of its bar label, and the getters read that text back. The location is the exception and lives
 * in the location button. The two option popups and the group picker are shown through the editor
 * view passed in. Changes to the group list are reported by calling the groups listener's onError
 * with null.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.FansGroupLocationView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * The outer frame stacks the settings bar's scroll view and the groups list vertically, with a
 * fixed dp gap between them.
 */
public class WaUGCSetter extends FrameLayout {
    /**
     * Vertical gap in pixels between the settings row and the groups row, used in both measuring
     * and layout.
     */
    private final int gap = UiUtils.dpToPxRounded(7);

    private SettingsBarView settingsBar;
    private GroupsView groupsView;
    private HorizontalScrollView scrollView;
    private WaEditUGCView editView;
    private TextView squareVisibleText;
    private ErrorCallback groupsChangedListener;
    private TextView syncLocationText;
    private SyncLocationOptionView locationOption;

    private LocationButton locationButton;

    /**
     * editView must be stored before the settings bar is built. Building the bar constructs the
     * location button, whose refreshLabel calls editView.dismissPopup during construction.
     */
    public WaUGCSetter(@NonNull Context context, WaEditUGCView editView) {
        super(context);

        this.editView = editView;

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        addView(scrollView);

        settingsBar = new SettingsBarView(context);
        scrollView.addView(settingsBar);

        groupsView = new GroupsView(context);
        addView(groupsView);
    }

    /**
     * The listener is invoked with a null exception whenever groups are removed from, or replaced
     * in, the list. Only the item delete path checks it for null.
     */
    public void setOnGroupsChangedListener(ErrorCallback onGroupsChanged) {
        this.groupsChangedListener = onGroupsChanged;
    }

    /**
     * Replaces every group in the list with the given ones. It does not notify the groups
     * listener.
     */
    public void setDefaultGroups(List<FansGroup> defaultGroups) {
        groupsView.getAdapter().clear();
        groupsView.getAdapter().addAll(defaultGroups);
    }

    /**
     * Maps the selected groups to their groupId strings, in list order. An empty list yields an
     * empty result.
     */
    public List<String> getSelectedGroups() {
        List<String> groups = new ArrayList<>();
        for (FansGroup group : getSelectedGroupModels()) {
            groups.add(group.groupId);
        }
        return groups;
    }

    /**
     * Returns the adapter object itself rather than a copy.
     */
    public List<FansGroup> getSelectedGroupModels() {
        return groupsView.getAdapter();
    }

    /**
     * The choice is read back from the label text. It returns 1 only when the text equals the
     * exact visible label that SquareOptionView writes, and -1 for anything else. Editing either
     * string on one side alone silently flips the result.
     */
    public int getSquareVisibility() {
        return "广场可见".equals(squareVisibleText.getText().toString()) ? 1 : -1;
    }

    /**
     * Null when no location is set or it has been cleared by tapping the button again.
     */
    public LocationModel getLocation() {
        return locationButton.location;
    }

    /**
     * True only when the sync label holds the exact sync text written by SyncLocationOptionView.
     * Its initial text is the sync text, so the default is true.
     */
    public boolean isSyncToLocation() {
        return "同步到位置圈".equals(syncLocationText.getText().toString());
    }

    /**
     * Spec 0 is an UNSPECIFIED height, so both children take their natural heights. With a 30dp
     * bar and a 30dp groups row the total is 30 + 7 + 30 = 67dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        scrollView.measure(widthMeasureSpec, 0);
        groupsView.measure(widthMeasureSpec, 0);

        int h = scrollView.getMeasuredHeight()
                + gap
                + groupsView.getMeasuredHeight();

        setMeasuredDimension(w, h);
    }

    /**
     * Both children are placed at their measured sizes. The groups row starts one gap below the
     * bottom of the scroll view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(scrollView, 0, 0);
        UiUtils.layoutAt(groupsView, 0, scrollView.getBottom() + gap);
    }

    /**
     * A single 30dp-tall row. When each is visible, the location button is laid out first, then
     * the square label, then the sync label, each separated by 16dp. Its width can exceed the
     * screen, which is why it sits inside the HorizontalScrollView.
     */
    class SettingsBarView extends FrameLayout {
        /**
         * Tracks whether the square popup was opened by this label, so that a second tap hides it
         * instead of opening another.
         */
        boolean expanded = false;

        public SettingsBarView(@NonNull final Context context) {
            super(context);

            squareVisibleText = new TextView(context);
            squareVisibleText.setTextColor(getResources().getColor(R.color.common_text_disable));
            squareVisibleText.setTextSize(14);
            squareVisibleText.setText("广场可见");

            // One arrow drawable instance, with bounds set once, is shared by both the square
            // label and the sync label.
            Drawable drawable = getResources().getDrawable(R.drawable.arrow_down_16);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            squareVisibleText.setCompoundDrawables(null, null, drawable, null);
            squareVisibleText.setPadding(UiUtils.dpToPxRounded(10), 0, UiUtils.dpToPxRounded(10), 0);
            squareVisibleText.setBackgroundResource(R.drawable.radius_f5f5f5_15);
            squareVisibleText.setGravity(Gravity.CENTER);
            squareVisibleText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!expanded) {
                        expanded = true;
                        // A new option view is created on each open and preselected from the
                        // current label text, so the popup always reflects the stored choice.
                        editView.showPopup(new SquareOptionView(context, "广场可见".equals(squareVisibleText.getText().toString())), squareVisibleText);
                    } else {
                        expanded = false;
                        editView.hidePopup();
                    }
                }
            });
            addView(squareVisibleText);

            // syncLocationText must exist before the LocationButton below is constructed, because
            // that constructor's refreshLabel sets this label's visibility.
            syncLocationText = new TextView(context);
            syncLocationText.setTextColor(getResources().getColor(R.color.common_text_disable));
            syncLocationText.setTextSize(14);
            syncLocationText.setText("同步到位置圈");
            syncLocationText.setCompoundDrawables(null, null, drawable, null);
            syncLocationText.setPadding(UiUtils.dpToPxRounded(10), 0, UiUtils.dpToPxRounded(10), 0);
            syncLocationText.setBackgroundResource(R.drawable.radius_f5f5f5_15);
            syncLocationText.setGravity(Gravity.CENTER);
            syncLocationText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is kept in locationOption so that refreshLabel can dismiss it when
                    // the location is cleared.
                    locationOption = new SyncLocationOptionView(context, "同步到位置圈".equals(syncLocationText.getText().toString()));
                    editView.showPopup(locationOption, syncLocationText);
                }
            });
            addView(syncLocationText);

            locationButton = new LocationButton(context);
            addView(locationButton);
            // The location button starts hidden, and no code in this class makes it visible. While
            // hidden it is skipped in both measuring and layout.
            locationButton.setVisibility(GONE);
        }

        /**
         * Each child is measured at its natural width with an exact 30dp height. Each visible
         * optional child adds its width plus 16dp. For example, square 80dp with a visible sync
         * label of 100dp gives 80 + 100 + 16 = 196dp.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int h = UiUtils.dpToPxRounded(30);

            squareVisibleText.measure(0, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            int w = squareVisibleText.getMeasuredWidth();

            if (locationButton.getVisibility() == VISIBLE) {
                locationButton.measure(0, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                w += locationButton.getMeasuredWidth() + UiUtils.dpToPxRounded(16);
            }

            if (syncLocationText.getVisibility() == VISIBLE) {
                syncLocationText.measure(0, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                w += syncLocationText.getMeasuredWidth() + UiUtils.dpToPxRounded(16);
            }

            setMeasuredDimension(w, h);
        }

        /**
         * The offsets mirror onMeasure: each 16dp spacer is counted once per optional child, so
         * the right edge of the last child equals the measured width.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int offset = 0;

            if (locationButton.getVisibility() == VISIBLE) {
                UiUtils.layoutAt(locationButton, offset, 0);
                offset += locationButton.getMeasuredWidth() + UiUtils.dpToPxRounded(16);
            }

            UiUtils.layoutAt(squareVisibleText, offset, 0);
            offset += squareVisibleText.getMeasuredWidth() + UiUtils.dpToPxRounded(16);

            if (syncLocationText.getVisibility() == VISIBLE) {
                UiUtils.layoutAt(syncLocationText, offset, 0);
            }
        }
    }

    /**
     * A pill that toggles between two states. With no location it shows a plain icon and a prompt,
     * and a tap starts the location flow. With a location it shows a tinted icon, the address and
     * a delete icon, and a tap clears the location.
     */
    class LocationButton extends TextView {
        private Drawable locationIcon;
        private Drawable deleteIcon;
        /**
         * The chosen or auto-detected location. It is read by WaUGCSetter.getLocation and by
         * SyncLocationOptionView for the circle name in its hint.
         */
        private LocationModel location;

        public LocationButton(Context context) {
            super(context);

            setBackgroundResource(R.drawable.radius_f5f5f5_15);
            setPadding(UiUtils.dpToPxRounded(10), 0, UiUtils.dpToPxRounded(10), 0);

            locationIcon = getResources().getDrawable(R.drawable.location_ugc);
            locationIcon.setBounds(0, 0, locationIcon.getMinimumWidth(), locationIcon.getMinimumHeight());

            deleteIcon = getResources().getDrawable(R.drawable.icon_delete_group);
            deleteIcon.setBounds(0, 0, deleteIcon.getMinimumWidth(), deleteIcon.getMinimumHeight());

            setCompoundDrawablePadding(UiUtils.dpToPxRounded(2));

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flow runs in order. Ignore rapid repeat taps and destroyed contexts. If
                    // the GPS provider is off, offer to open location settings. If neither fine
                    // nor coarse permission is granted, request both. Otherwise open the location
                    // picker.
                    if (location == null) {
                        if (ClickGuard.isFastClick()) return;
                        if (ClickGuard.isContextDestroyed(getContext())) {
                            return;
                        }

                        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                        boolean locationGpsReady = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (!locationGpsReady){
                            ConfirmDialog actionPopup = TalkUiManager.getInstance().createActionPopup();
                            if (actionPopup == null) return;
                            // The OK action is delivered through an ErrorCallback's onError. The
                            // exception argument is ignored.
                            actionPopup.setContentText("开启定位服务，获取精准定位")
                                    .setOkClickListener(new ErrorCallback() {
                                        @Override
                                        public void onError(Exception e) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            try {
                                                // It tries the location-source settings screen
                                                // first. If no activity handles it, it retries with
                                                // the general settings action, and a failure there
                                                // is swallowed so the tap never crashes.
                                                getContext().startActivity(intent);
                                            } catch (ActivityNotFoundException ex) {
                                                // fall back to the general settings screen
                                                intent.setAction(Settings.ACTION_SETTINGS);
                                                try {
                                                    getContext().startActivity(intent);
                                                } catch (Exception ex1) {
                                                    // skip
                                                }
                                            }
                                        }
                                    })
                                    .show();

                        } else {
                            // Either permission is enough to proceed to the picker.
                            boolean permissionGranted = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                            if (!permissionGranted) {
                                // The context is cast to Activity, so this button must live in an
                                // Activity context. The result is not handled here, so the user
                                // has to tap again after granting.
                                ActivityCompat.requestPermissions(
                                        (Activity) getContext(),
                                        new String[]{
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                        },
                                        6);
                            } else {
                                String currentLocation = (location == null ? null : location.getAddress());
                                FansGroupLocationView locationView =
                                        new FansGroupLocationView(getContext(), currentLocation);
                                // Picking a location stores it, refreshes the label and dismisses
                                // the picker shown through TalkUiManager.
                                locationView.setListener(new ResultCallback<LocationModel>() {
                                    @Override
                                    public void onResult(final LocationModel model) {
                                        location = model;
                                        refreshLabel();
                                        TalkUiManager.getInstance().dismissCurrent();
                                    }
                                });
                                TalkUiManager.getInstance().showView(locationView);
                            }
                        }
                    } else {
                        // The tap arrives when a location is already set, so it clears it.
                        // refreshLabel then hides the sync label and closes its popup.
                        location = null;
                        refreshLabel();
                    }
                }
            });
            setGravity(Gravity.CENTER);

            // Look up the location circle for the current position
            FansGroupLocationView.requestCurrentLocation(getContext(), new ResultCallback<Location>() {
                @Override
                public void onResult(Location result) {
                    ApiClient.get("https://api.app.example/group/map/location/get/by/position?lat=" + result.getLatitude() + "&lng=" + result.getLongitude(), new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception err, String ret) {
                            // A network error, an empty reply or a non-JSON body leaves the
                            // location unchanged.
                            if(err != null || ret == null) return;
                            if ( ! ClickGuard.isJson(ret)) return;
                            JSONObject json = ClickGuard.parseObject(ret);

                            // optString returns an empty string for a missing key, so a reply
                            // without id or name still produces a non-null location.
                            String id = json.optString("id");
                            String name = json.optString("name");

                            location = new LocationModel();
                            location.setId(id);
                            location.setName(name);

                            refreshLabel();
                        }
                    });
                }
            });

            // The initial refresh runs before the async lookup returns, so the button starts in
            // the empty "where are you" state.
            refreshLabel();
        }

        /**
         * Keeps the button and the sync label consistent with location. The sync option only makes
         * sense with a location, so its label is hidden and its popup dismissed when location is
         * null, and shown again when one is set.
         */
        private void refreshLabel() {
            if (location == null) {
                // The icon drawable is shared across both states, so the tint must be cleared
                // explicitly, or the theme colour from a previous location would remain.
                locationIcon.clearColorFilter();
                setCompoundDrawables(locationIcon, null, null, null);
                setText("你在哪里");
                setTextColor(getResources().getColor(R.color.common_text_disable));

                syncLocationText.setVisibility(GONE);
                editView.dismissPopup(locationOption);
            } else {
                // SRC_IN replaces the icon's colours with the theme colour while keeping its
                // shape.
                locationIcon.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_IN);
                setCompoundDrawables(locationIcon, null, deleteIcon, null);
                setText(location.getAddress());
                setTextColor(getResources().getColor(R.color.theme_color));

                syncLocationText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Popup with two radio options for square visibility. Selecting one writes the matching text
     * into the bar's square label, which is where the choice is stored.
     */
    class SquareOptionView extends FrameLayout {
        private TextView hintText;
        private RadioGroup optionGroup;
        private int padding = UiUtils.dpToPxRounded(16);
        private RadioButton visibleRadio;
        private RadioButton invisibleRadio;

        public SquareOptionView(@NonNull Context context, boolean visible) {
            super(context);

            optionGroup = new RadioGroup(context);
            optionGroup.setOrientation(RadioGroup.VERTICAL);

            visibleRadio = new RadioButton(context);
            visibleRadio.setTextSize(14);
            // The literal 0xff424242 is an opaque ARGB dark grey.
            visibleRadio.setTextColor(0xff424242);
            visibleRadio.setId(R.id.square_visible);
            visibleRadio.setText("广场可见");

            invisibleRadio = new RadioButton(context);
            invisibleRadio.setTextSize(14);
            invisibleRadio.setTextColor(0xff424242);
            invisibleRadio.setId(R.id.square_invisible);
            invisibleRadio.setText("广场不可见");

            optionGroup.addView(visibleRadio, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            optionGroup.addView(invisibleRadio, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            addView(optionGroup);

            hintText = new TextView(context);
            hintText.setTextSize(12);
            hintText.setTextColor(Color.GRAY);
            addView(hintText);

            setBackgroundResource(R.drawable.radius_f5f5f5_15);

            // The listener is attached before the initial setChecked below. That way the
            // preselection also fills hintText, and re-writes the bar label with the same value.
            optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.square_visible){
                        hintText.setText("广场上可以看到这个帖子");
                        // This string must match the literal compared in getSquareVisibility and
                        // in the bar's click handler.
                        squareVisibleText.setText("广场可见");
                    } else if (checkedId == R.id.square_invisible){
                        hintText.setText("广场上不能看到这个帖子");
                        squareVisibleText.setText("广场不可见");
                    }
                    // The label width changes with the text, so a relayout is requested to resize
                    // the pill and shift the sync label after it.
                    squareVisibleText.requestLayout();
                    squareVisibleText.postInvalidate();
                }
            });

            if (visible) {
                visibleRadio.setChecked(true);
            } else {
                invisibleRadio.setChecked(true);
            }
        }

        /**
         * Fixed 180dp wide, with children measured at an exact 180 - 2*16 = 148dp and natural
         * height. Height is the radio group plus the hint plus 16dp top and bottom padding plus a
         * 4dp gap.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = UiUtils.dpToPxRounded(180);
            optionGroup.measure(MeasureSpec.makeMeasureSpec(w - padding*2, MeasureSpec.EXACTLY), 0);
            hintText.measure(MeasureSpec.makeMeasureSpec(w - padding*2, MeasureSpec.EXACTLY), 0);
            int h = optionGroup.getMeasuredHeight()
                    + hintText.getMeasuredHeight()
                    + padding * 2
                    + UiUtils.dpToPxRounded(4);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The hint is placed 4dp below the radio group, matching the 4dp added in onMeasure.
            UiUtils.layoutAt(optionGroup, padding, padding);
            UiUtils.layoutAt(hintText, padding, optionGroup.getBottom() + UiUtils.dpToPxRounded(4));
        }
    }

    /**
     * Same layout as SquareOptionView, but the choice is stored in the bar's sync label. The hint
     * names the current location's circle.
     */
    class SyncLocationOptionView extends FrameLayout {
        private TextView hintText;
        private RadioGroup optionGroup;
        private int padding = UiUtils.dpToPxRounded(16);
        private RadioButton syncRadio;
        private RadioButton noSyncRadio;

        public SyncLocationOptionView(@NonNull Context context, boolean sync) {
            super(context);

            optionGroup = new RadioGroup(context);
            optionGroup.setOrientation(RadioGroup.VERTICAL);

            syncRadio = new RadioButton(context);
            syncRadio.setTextSize(14);
            syncRadio.setTextColor(0xff424242);
            // It reuses the square_visible and square_invisible ids. The listener below compares
            // against those same ids, so the two must stay paired.
            syncRadio.setId(R.id.square_visible);
            syncRadio.setText("同步到位置圈");

            noSyncRadio = new RadioButton(context);
            noSyncRadio.setTextSize(14);
            noSyncRadio.setTextColor(0xff424242);
            noSyncRadio.setId(R.id.square_invisible);
            noSyncRadio.setText("不同步到位置圈");

            optionGroup.addView(syncRadio, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            optionGroup.addView(noSyncRadio, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            addView(optionGroup);

            hintText = new TextView(context);
            hintText.setTextSize(12);
            hintText.setTextColor(Color.GRAY);
            addView(hintText);

            setBackgroundResource(R.drawable.radius_f5f5f5_15);

            optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.square_visible){
                        // The hint reads locationButton.location at check time, including the
                        // initial setChecked in this constructor. The popup is only reachable
                        // while the sync label is visible, which refreshLabel allows only when a
                        // location is set.
                        hintText.setText("帖子会同步到" + locationButton.location.getName() + "的圈子");
                        syncLocationText.setText("同步到位置圈");
                    } else if (checkedId == R.id.square_invisible){
                        hintText.setText("帖子不会同步到" + locationButton.location.getName() + "的圈子");
                        syncLocationText.setText("不同步到位置圈");
                    }
                    syncLocationText.requestLayout();
                    syncLocationText.postInvalidate();
                }
            });

            // Preselects from the current label so that reopening the popup shows the stored
            // choice.
            if (sync) {
                syncRadio.setChecked(true);
            } else {
                noSyncRadio.setChecked(true);
            }
        }

        /**
         * The sizing matches SquareOptionView: 180dp wide, 148dp content width, padding plus a 4dp
         * gap.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = UiUtils.dpToPxRounded(180);
            optionGroup.measure(MeasureSpec.makeMeasureSpec(w - padding*2, MeasureSpec.EXACTLY), 0);
            hintText.measure(MeasureSpec.makeMeasureSpec(w - padding*2, MeasureSpec.EXACTLY), 0);
            int h = optionGroup.getMeasuredHeight()
                    + hintText.getMeasuredHeight()
                    + padding * 2
                    + UiUtils.dpToPxRounded(4);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(optionGroup, padding, padding);
            UiUtils.layoutAt(hintText, padding, optionGroup.getBottom() + UiUtils.dpToPxRounded(4));
        }
    }

    /**
     * Horizontal list of selected fan groups, followed by a footer button that opens the group
     * picker.
     */
    class GroupsView extends WaRecycleView<FansGroup> {
        public GroupsView(@NonNull Context context) {
            super(context);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            setLayoutManager(layoutManager);
            // Every item except the first gets a 16dp left offset. The first, at adapter position
            // 0, sits flush with the left edge, so items are separated only between each other.
            addItemDecoration(new ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                    int pos = parent.getChildAdapterPosition(view);
                    outRect.left = UiUtils.dpToPxRounded(16);
                    if (pos == 0) {
                        outRect.left = 0;
                    }
                }
            });
            // The footer button is placed after the group items.
            WaUGCSetter.GroupsView.AddGroupButton floatButton = new WaUGCSetter.GroupsView.AddGroupButton(context);
            setFooterView(floatButton);
        }

        @Override
        protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
            return new WaUGCSetter.GroupsView.ItemView(getContext());
        }

        /**
         * A fixed 108x30dp pill. Tapping it opens the editor's fan-group picker. The picked list
         * replaces the whole adapter content, the picker is hidden and the groups listener is
         * notified.
         */
        class AddGroupButton extends TextView {
            public AddGroupButton(Context context) {
                super(context);

                setBackgroundResource(R.drawable.radius_f5f5f5_15);
                setText("发布的圈子");
                setTextColor(getResources().getColor(R.color.theme_color));
                setTextSize(14);
                setPadding(UiUtils.dpToPxRounded(10), 0, UiUtils.dpToPxRounded(10), 0);
                setGravity(Gravity.CENTER);

                Drawable drawable = getResources().getDrawable(R.drawable.icon_add_group);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                setCompoundDrawables(drawable, null, null, null);

                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editView.showFansGroupPicker(new ResultCallback<List<FansGroup>>() {
                            @Override
                            public void onResult(List<FansGroup> fansGroups) {
                                // The picker result replaces the current selection rather than
                                // adding to it, so groups removed in the picker disappear here
                                // too.
                                GroupsView.this.getAdapter().replaceWith(fansGroups);
                                editView.hideFansGroupPicker();
                                groupsChangedListener.onError(null);
                            }
                        });
                    }
                });

                setLayoutParams(new RecyclerView.LayoutParams(UiUtils.dpToPxRounded(108), UiUtils.dpToPxRounded(30)));
            }
        }

        /**
         * A 30dp pill showing a group's avatar, its name and a delete icon. Tapping the delete
         * icon removes that group from the list.
         */
        class ItemView extends WaBaseRecycleItem<FansGroup> {
            private AvatarView mAvatar;
            private TextView mTitle;
            private ImageView mDelete;

            public ItemView(@NonNull Context context) {
                super(context);

                setBackgroundResource(R.drawable.radius_f5f5f5_15);

                mAvatar = new AvatarView(context);
                addView(mAvatar);

                mTitle = new TextView(context);
                mTitle.setTextColor(0xff424242);
                mTitle.setTextSize(14);
                addView(mTitle);

                mDelete = new ImageView(context);
                addView(mDelete);
                mDelete.setImageResource(R.drawable.icon_delete_group);
                mDelete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The group is removed by model, the one currently bound to this item,
                        // then the listener is notified if set.
                        GroupsView.this.getAdapter().remove(mModel);
                        if (groupsChangedListener != null) {
                            groupsChangedListener.onError(null);
                        }
                    }
                });
            }

            @Override
            protected void onModelChanged(FansGroup model) {
                // The group id "random" gets a fixed local drawable with no border. Every other
                // group loads its avatar at 20dp with a border drawn in its theme colours, so
                // themeModel must be non-null for those.
                if (model.groupId.equals("random")) {
                    Glide.with(getContext()).load(R.drawable.ic_drift_bottle).into(mAvatar);
                    mAvatar.setShowBorder(false);
                } else {
                    mAvatar.loadAvatar(model.avatar, UiUtils.dpToPxRounded(20));
                    mAvatar.setBorderColor(model.themeModel.getBgColor(), model.themeModel.getHighlightColor());
                    mAvatar.setShowBorder(true);
                }
                mTitle.setText(model.name);
                // The title width depends on the name, so a relayout is requested after it
                // changes.
                mTitle.requestLayout();
                mTitle.postInvalidate();
            }

            /**
             * Width is avatar 20dp + title + delete 14dp + 24dp, and height is fixed at 30dp. The
             * 24dp covers a 10dp left inset, two 2dp gaps and 10dp on the right: 10 + 2 + 2 + 10 =
             * 24.
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                UiUtils.measureSquare(mAvatar, UiUtils.dpToPxRounded(20));
                mTitle.measure(0, 0);
                UiUtils.measureSquare(mDelete, UiUtils.dpToPxRounded(14));
                setMeasuredDimension(mAvatar.getMeasuredWidth()
                        + mTitle.getMeasuredWidth()
                        + mDelete.getMeasuredWidth()
                        + UiUtils.dpToPxRounded(24), UiUtils.dpToPxRounded(30));
            }

            /**
             * Each child is vertically centred. The avatar starts 10dp in, the title 2dp after the
             * avatar, and the delete icon 2dp after the title.
             */
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                UiUtils.alignVertically(mAvatar, this, UiUtils.dpToPxRounded(10));
                UiUtils.alignVertically(mTitle, this, mAvatar.getRight() + UiUtils.dpToPxRounded(2));
                UiUtils.alignVertically(mDelete, this, mTitle.getRight() + UiUtils.dpToPxRounded(2));
            }
        }
    }
}
