/*
 * Lets the user pick a place for a fans group: a search bar with a save button sits above a
 * selectable list, and a LocationSearchLoader fills that list page by page through onData. Each
 * change to the search text clears the list and starts a new search by name. The footer's action
 * hands control back to the loader. With no keyword, the first page is headed by a preselected
 * current-location row, taken from the location passed in or, failing that, from the locality
 * reverse-geocoded from the device's last or next location fix. Save hands the first selected row,
 * or a blank-named model, to the listener.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.chat.search.SearchBar;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.DebouncedClickListener;
import unnamed.DividerDecoration;
import unnamed.ListContracts;
import unnamed.StatusBarUtil;
import unnamed.UiUtils;

public class FansGroupLocationView extends FrameLayout implements ListContracts.DataListener<LocationModel> {

    private String requestUrl = "";
    /**
     * City name from reverse geocoding. It stays empty until a fix is geocoded, and onData uses it
     * for the current-location row only when no default location was given.
     */
    private String locality = "";
    /**
     * Current search text; onData checks that it is empty before adding the current-location row.
     */
    private String keyword = "";
    private String currentLocation;
    private String defaultLocation;
    private WaRecycleAdapter adapter;
    private LocationSearchLoader locationPresenter;
    private SearchBar searchView;
    private TextView saveButton;
    private WaSelectRecycleView<LocationModel> selectView;
    private final LoadingFooterView footerView;
    private WaFansGroupHeaderView headerView;
    private ResultCallback<LocationModel> listener;
    /**
     * Listener still waiting for a GPS fix, or null; onDetachedFromWindow unregisters it.
     */
    private LocationListener locationListener;

    public FansGroupLocationView(@NonNull Context context, String location) {
        super(context);
        defaultLocation = location;
        setBackgroundColor(Color.WHITE);
        // If a cached fix exists, the callback and its geocoding run synchronously here, so
        // locality may already be set when the loader is built below; a later GPS fix only updates
        // the field.
        locationListener = requestCurrentLocation(getContext(), new ResultCallback<Location>() {
            @Override
            public void onResult(Location location) {
                updateLocality(getContext(), location);
            }
        });
        requestUrl = "https://api.example/group/map/shop/list/by/name?";
        // The loader receives locality's value at this moment; reassigning the field afterwards
        // does not change what the loader holds.
        locationPresenter = new LocationSearchLoader(requestUrl, locality);
        locationPresenter.addListener(this);
        searchView = new SearchBar(context);
        searchView.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher uses saveButton, adapter and footerView, which are assigned later in
                // this constructor, so it relies on no text change arriving before construction
                // ends. Each change disables save until new results arrive, and drops the old rows
                // and footer state.
                saveButton.setTextColor(Color.LTGRAY);
                saveButton.setClickable(false);
                adapter.clear();
                footerView.resetState();
                requestUrl = null;
                // Stored before the search so onData knows whether to add the current-location
                // row. An empty query fetches the unfiltered list; otherwise the text is sent
                // URL-encoded as name, e.g. "A B" becomes name=A%20B.
                keyword = s.toString();
                if (s.toString().equals("")) {
                    requestUrl = "https://api.example/group/map/shop/list/by/name?";
                } else {
                    requestUrl = "https://api.example/group/map/shop/list/by/name?name=" + Uri.encode(s.toString());
                }
                locationPresenter.search(requestUrl, s.toString());
            }
        });
        searchView.setHint("搜一搜地理位置");
        addView(searchView);
        saveButton = new TextView(context);
        saveButton.setTextSize(16);
        saveButton.setText("保存");
        saveButton.setTextColor(Color.LTGRAY);
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Only the first selected row is saved; with nothing selected, a model with an
                // empty name is returned. setListener must have been called before a tap reaches
                // here.
                LocationModel locationModel;
                List<LocationModel> selectModels = selectView.getSelectModels();
                if (selectModels != null && !selectModels.isEmpty()) {
                    locationModel = selectModels.get(0);
                } else {
                    locationModel = new LocationModel();
                    locationModel.setName("");
                }
                listener.onResult(locationModel);
            }
        });
        // After setOnClickListener, which makes the button clickable; onData enables it.
        saveButton.setClickable(false);
        addView(saveButton);
        selectView = new WaSelectRecycleView<LocationModel>(context) {
            @Override
            protected WaSelectBaseRecycleItem<LocationModel> getSelectItemView(ViewGroup parent, int viewType) {
                // Every row, whatever its view type, uses the location item view.
                return new WaLocationItem(context);
            }
        };
        addView(selectView);
        footerView = new LoadingFooterView(context);
        // The footer's action calls the loader's load, which reports back through onData.
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                locationPresenter.load();
            }
        });
        selectView.setFooterView(footerView);
        DividerDecoration decoration = new DividerDecoration(context);
        decoration.setInsetEnabled(false);
        selectView.addItemDecoration(decoration);
        // Kept so the watcher and onData can clear and fill the list.
        adapter = selectView.getAdapter();
    }

    public void setFansGroupHeaderView(WaFansGroupHeaderView headerView) {
        this.headerView = headerView;
    }

    public void setListener(ResultCallback<LocationModel> listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The context must be an Activity. The status bar turns white while this view is attached
        // and back to black when it is detached.
        StatusBarUtil.setStatusBarColor(((Activity) getContext()), Color.WHITE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtil.setStatusBarColor(((Activity) getContext()), Color.BLACK);
        // A fix still awaited is given up with the page; each pick builds a new one.
        if (locationListener != null) {
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expectWidth = MeasureSpec.getSize(widthMeasureSpec);
        int expectHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The save button is measured unconstrained, and the search bar takes the rest of the
        // width minus the default padding: 1080 wide with a 120 button and 30 padding leaves 930.
        // The list fills the height below the search bar.
        saveButton.measure(0, 0);
        UiUtils.measureExact(searchView, expectWidth - saveButton.getMeasuredWidth() - UiUtils.getDefaultPadding(), 0);
        UiUtils.measureExact(selectView, expectWidth, expectHeight - searchView.getMeasuredHeight());
        setMeasuredDimension(expectWidth, expectHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(searchView, 0, 0);
        // The button sits to the right of the search bar, centred in the span of the search bar's
        // height plus the status bar height.
        UiUtils.layoutAt(saveButton, searchView.getRight(), (searchView.getMeasuredHeight() + UiUtils.getStatusBarHeight() - saveButton.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(selectView, 0, searchView.getBottom());
    }

    @Override
    public void onData(ArrayList<LocationModel> datas) {
        // Captured before anything is added, so it marks the first page of the current search even
        // after the current-location row is inserted.
        boolean wasEmpty = adapter.isEmpty();
        // Without a search keyword, the first page starts with the current location, preselected
        if (wasEmpty && keyword.equals("")) {
            // The passed-in location wins over the geocoded locality; if both are empty, no
            // current-location row is added.
            currentLocation = defaultLocation;
            LocationModel currentModel = new LocationModel();
            if (currentLocation != null && !currentLocation.equals("")) {
                currentModel.setName(currentLocation);
                currentModel.setAddress("当前位置");
                currentModel.setSelected(true);
                adapter.add(currentModel);
            } else if (locality != null && !locality.equals("")) {
                currentModel.setName(locality);
                currentModel.setAddress("当前位置");
                currentModel.setSelected(true);
                adapter.add(currentModel);
            }
        }
        // null means the load failed, so the footer offers a retry; an empty page means the end.
        // Only a non-empty page enables save.
        if (datas == null) {
            footerView.showRetry();
        } else if (datas.isEmpty()) {
            footerView.showEnd();
        } else {
            saveButton.setTextColor(0xff117BFD);
            saveButton.setClickable(true);
            adapter.addAll(datas);
            // Only the first page scrolls to the top, so later pages leave the scroll position
            // alone.
            if (wasEmpty) {
                selectView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onStateChanged(boolean isEmpty, boolean isEnd) {

    }

    /**
     * Delivers at most one Location to the callback, either the cached one or the first GPS fix.
     * Nothing is delivered if neither GPS nor network is enabled. Returns the listener left waiting
     * for a GPS fix, for the caller to remove when it no longer wants one, or null.
     */
    public static LocationListener requestCurrentLocation(Context context, ResultCallback<Location> callback) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission, this asks for both and delivers nothing from
            // this call, even if the grant follows.
            ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 6);
            return null;
        }
        LocationManager manager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        List<String> providers = manager.getProviders(true);
        // Only enabled providers count. A cached network fix is preferred, then a cached GPS fix,
        // and any failure reading the GPS one is ignored.
        if (providers.contains(LocationManager.GPS_PROVIDER) || providers.contains(LocationManager.NETWORK_PROVIDER)) {
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                try {
                    location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                }
            }
            // A cached fix is delivered synchronously on the caller's thread.
            if (location != null) {
                callback.onResult(location);
            } else {
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            // Unregisters at the first non-null fix, so the callback runs at most
                            // once.
                            manager.removeUpdates(this);
                            callback.onResult(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                // Registers for GPS updates with no minimum time and a 10 m minimum distance; the
                // returned listener lets the caller cancel before a fix arrives.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, listener);
                return listener;
            }
        }
        return null;
    }

    private List<Address> reverseGeocode(Context context, Location location) {
        List<Address> addresses = null;
        if (location != null) {
            try {
                // Asks for at most one address. The result is null when location is null or the
                // lookup throws, and the call can block while the geocoder works.
                addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return addresses;
    }

    private void updateLocality(Context context, Location location) {
        List<String> locationStrList = new ArrayList<>();
        List<Address> locationList = reverseGeocode(context, location);
        if (locationList != null && !locationList.isEmpty()) {
            Address address = locationList.get(0);
            locationStrList.add(address.getAddressLine(0));
            // Only the first address's locality is kept. It may be null, which onData treats like
            // empty.
            locality = address.getLocality();
        }
    }
}
