/*
 * Floating developer panel with a draggable toggle that switches between a list of debug entries
 * and a detail pane showing one entry. Entries are built from current app, device and push-service
 * state, and each carries a viewType and a payload for the list to render: a click listener, a
 * switch state with its listener, or a text-input callback. A ViewDragHelper moves the toggle, and
 * the list and detail pane follow it while the toggle snaps to the nearer side; a second handle
 * resizes the detail pane. Touches that start on either handle go to the helper, and a debug mode
 * change rebuilds every entry.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.DeviceInfo;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.debug.list.WaBaseDebugItem;
import cn.fenbedex.talkmoment.debug.list.WaDebugListView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;

public class DebugPanel extends FrameLayout implements DebugSettings.ModeListener {

    private WaDebugListView debugListView;
    private WaRecycleAdapter listAdapter;
    private DebugDetailView detailView;
    private View toggleButton;
    private View dragButton;
    private ViewDragHelper dragHelper;
    /**
     * Stored boolean behind the content-review switch: it is read when that entry is built and
     * written on every change, so its state outlasts a rebuild.
     */
    private PreferenceStore auditorSwitch = new PreferenceStore(
            WaApplication.appContext, "debug_auditor_show_switch", 3, false);

    /**
     * Side length of both square handles; the panel also gives up this much height, and the list
     * and detail pane are measured two icon sizes smaller in each dimension.
     */
    private int iconSize = UiUtils.dpToPx(32);
    private int padding = UiUtils.dpToPx(16);

    public DebugPanel(@NonNull Context context) {
        super(context);
        debugListView = new WaDebugListView(context);
        addView(debugListView);
        listAdapter = debugListView.getAdapter();
        detailView = new DebugDetailView(context);
        // The list shows first; the detail pane stays hidden until an entry is opened through
        // showItem.
        detailView.setVisibility(View.INVISIBLE);

        addView(detailView);
        toggleButton = new View(context);
        toggleButton.setBackgroundResource(R.drawable.debug_state);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDebugList();
            }
        });
        // Children added later draw on top, so the toggle sits above the list and detail pane, and
        // the resize handle, added last, sits above all of them.
        addView(toggleButton);

        dragButton = new View(context);
        dragButton.setBackgroundResource(R.drawable.drag_btn);
        // The resize handle is only shown together with the detail pane.
        dragButton.setVisibility(View.INVISIBLE);
        addView(dragButton);

        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the two handles can be dragged; the list and detail pane move only as a
                // result of the toggle moving.
                return child == toggleButton || child == dragButton;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Keeps the dragged handle fully inside the panel vertically: a top of 1800 for a
                // 96-pixel handle in a 1824-pixel-high panel comes back as 1728.
                if (top < 0) {
                    return 0;
                }
                if (child.getMeasuredHeight() + top > getMeasuredHeight()) {
                    return getMeasuredHeight() - child.getMeasuredHeight();
                }
                return top;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Same clamp horizontally; a negative left becomes 0 and a handle past the right
                // edge is pulled back inside.
                if (left < 0) {
                    return 0;
                }
                if (child.getMeasuredWidth() + left > getMeasuredWidth()) {
                    return getMeasuredWidth() - child.getMeasuredWidth();
                }
                return left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                if (releasedChild == toggleButton) {
                    // Snaps the toggle to the nearer side edge and keeps its height. In a
                    // 1080-pixel-wide panel with a 96-pixel toggle spanning 600 to 696, the center
                    // is 648, past 540, so it settles at left 984; a center of exactly 540 goes to
                    // 0.
                    int center = (releasedChild.getRight() + releasedChild.getLeft()) / 2;
                    int left = center > (getMeasuredWidth() / 2) ? (getMeasuredWidth() - releasedChild.getMeasuredWidth()) :
                            0;
                    // settleCapturedViewAt only starts the animation; computeScroll keeps stepping
                    // it frame by frame.
                    dragHelper.settleCapturedViewAt(left, releasedChild.getTop());
                    invalidate();
                }
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // When the toggle moves, the list and detail pane are moved so their top-left
                // corner sits at the toggle's center. The detail pane keeps its current size, and
                // the resize handle follows the pane's bottom-right corner.
                if (changedView == toggleButton) {
                    left = left + (iconSize / 2);
                    top = top + (iconSize / 2);
                    detailView.layout(left, top, left + detailView.getWidth(), top + detailView.getHeight());
                    UiUtils.layoutAt(dragButton, detailView.getRight() - dragButton.getMeasuredWidth(), detailView
                            .getBottom() - dragButton.getMeasuredHeight());

                    UiUtils.layoutAt(debugListView, left, top);
                } else if (changedView == dragButton) {
                    // Dragging the resize handle changes the detail pane's size: its right and
                    // bottom edges follow the handle while its top-left corner stays put.
                    detailView.setRight(dragButton.getRight());
                    detailView.setBottom(dragButton.getBottom());
                }
            }
        });
        // Registers for debug mode changes, which clear and rebuild the entries through
        // onModeChanged.
        DebugSettings.getInstance().addListener(this);
        buildItems();
    }

    private void toggleDebugList() {
        // There are two states, list shown or list hidden. Hiding the list reveals the detail
        // pane, its handle and the alternate toggle icon only when the pane holds a view;
        // otherwise only the toggle remains. Showing the list always drops the pane's content, so
        // the entry being viewed is discarded.
        if (debugListView.getVisibility() == View.VISIBLE) {
            debugListView.setVisibility(View.GONE);
            if (detailView.hasContent()) {
                detailView.setVisibility(View.VISIBLE);
                dragButton.setVisibility(View.VISIBLE);
                toggleButton.setBackgroundResource(R.drawable.debug_state_in);
            }
        } else {
            if (detailView.hasContent()) {
                detailView.clearContent();
            }
            debugListView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.INVISIBLE);
            dragButton.setVisibility(View.INVISIBLE);
            toggleButton.setBackgroundResource(R.drawable.debug_state);
        }
    }

    /** The items depend on the mode, so they are built again. */
    @Override
    public void onModeChanged(int mode) {
        // Clearing first keeps the rebuilt entries from being appended after the old ones.
        listAdapter.clear();
        buildItems();
    }

    private void buildItems() {
        // Entries are added in this order. Each viewType matches the payload it sets: 0 has no
        // payload, 1 an OnClickListener, 2 a Pair of initial switch state and
        // OnCheckedChangeListener, and 3 a ResultCallback for entered text.
        listAdapter.add(versionItem());
        listAdapter.add(userIdItem());
        listAdapter.add(mockUidItem());
        listAdapter.add(debugSettingItem());
        listAdapter.add(cacheStatusItem());
        listAdapter.add(getGeTuiClientId());
        listAdapter.add(getUMengId());
        listAdapter.add(testVersionItem());
        listAdapter.add(contentReviewItem());
        listAdapter.add(topicSwitchItem());
        listAdapter.add(releaseLogItem());
        listAdapter.add(chatVersionItem());
        listAdapter.add(clearHistoryItem());
        listAdapter.add(pushItem());
        listAdapter.add(abTestItem());
    }

    private ObservableText cacheStatusItem() {
        ObservableText ret = new ObservableText();
        ret.viewType = 0;
        ret.title = "缓存状态";
        // Starts the repeating text update for this entry; the title stays fixed while the text is
        // replaced.
        refreshItem(ret);
        return ret;
    }

    private ObservableText chatVersionItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 2;
        msg.text = "聊面版本开关";
        CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        };
        // The switch starts on only when the current debug mode equals DEBUG_MODE.
        boolean state = DebugSettings.getInstance().getMode() == DebugSettings.DEBUG_MODE ? true : false;
        msg.payload = new Pair<>(state, check);
        return msg;
    }

    private ObservableText releaseLogItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 2;
        msg.text = "release版本打印log+http";
        CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning this on enables logging and marks the debug settings as verified;
                // turning it off undoes both.
                Logger2.setEnabled(isChecked);
                cn.fenbedex.corelib.core.Logger2.setEnabled(isChecked);
                DebugSettings.getInstance().setVerified(isChecked);
            }
        };
        // The switch always starts off when the entries are built, whatever the current logging
        // state.
        msg.payload = new Pair<>(false, check);
        return msg;
    }

    private ObservableText versionItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 0;
        // Text is fixed at build time: the version code and version name separated by a space.
        msg.text = "版本号:" + DeviceInfo.getVersionCode() + " " + DeviceInfo.getVersionName();
        return msg;
    }

    private ObservableText clearHistoryItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 1;
        msg.text = "清除该用户ID的所有记录";
        msg.payload = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear request targets the user id that is current at click time, not at
                // build time.
                String url = "https://chatbot.api.example/context/history/clear?uid=" + UserManager.getInstance().getUserId();
                ApiClient.get(url, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception exception, String response) {
                        // A null response ends the handling silently; the exception argument is
                        // never examined.
                        if (response == null)
                            return;
                        try {
                            JSONObject result = new JSONObject(response);
                            // optInt returns 0 when err_no is missing, so a JSON object without
                            // that field also counts as success.
                            if (result.optInt("err_no") == 0) {
                                // post runs the toast on the UI thread through this view's message
                                // queue, whatever thread delivered the response.
                                post(new BaseTask() {
                                    @Override
                                    public void execute() {
                                        TalkUiManager.getInstance().showDarkToast("删除成功");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Unparseable JSON is only printed, and no toast is shown.
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        return msg;
    }

    private ObservableText abTestItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 1;
        msg.text = "查看AB测试分组";
        msg.payload = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click opens a popup with a newly built ProfileConfigView.
                TalkUiManager.getInstance().showCenterPopup(new ProfileConfigView(
                        getContext()), null);
            }
        };
        return msg;
    }

    private ObservableText mockUidItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 3;
        msg.text = "mock uid";
        msg.payload = new ResultCallback<String>() {
            @Override
            public void onResult(String uid) {
                // The panel toggles before the input is checked, so it changes state even when the
                // input is rejected.
                toggleDebugList();
                // Blank input resets the debug uid to 0. Non-numeric input keeps the debug uid and
                // says the change failed.
                if (StringUtils.isBlank(uid)) {
                    DebugSettings.getInstance().setDebugUid(0);
                } else {
                    try {
                        // parseInt also rejects numbers beyond the int range, so input such as
                        // 3000000000 takes the failure path and leaves the debug uid unchanged.
                        DebugSettings.getInstance().setDebugUid(Integer.parseInt(uid));
                    } catch (NumberFormatException e) {
                        TalkUiManager.getInstance().showRedToast("修改失败");
                        return;
                    }
                }
                TalkUiManager.getInstance().showDarkToast("修改成功");
            }
        };
        return msg;
    }

    private ObservableText debugSettingItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 3;
        // Shows the current debug Weibo name, and entered text replaces it through
        // setDebugWeiboName.
        msg.text = DebugSettings.getInstance().getDebugWeiboName();
        msg.payload = new ResultCallback<String>() {
            @Override
            public void onResult(String model) {
                toggleDebugList();
                // Any text, blank included, is passed on without checks.
                DebugSettings.getInstance().setDebugWeiboName(model);
                TalkUiManager.getInstance().showDarkToast("修改成功");
            }
        };
        return msg;
    }

    private ObservableText pushItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 3;
        msg.text = "发送push";
        msg.payload = new ResultCallback<String>() {
            @Override
            public void onResult(String model) {
                // The entered text is never used: this entry only toggles the panel, hides the
                // keyboard and shows a toast.
                toggleDebugList();
                TalkUiManager.getInstance().hideKeyboard();
                TalkUiManager.getInstance().showDarkToast("发送成功");
            }
        };
        return msg;
    }

    private ObservableText getGeTuiClientId() {
        ObservableText msg = new ObservableText();
        msg.viewType = 1;
        msg.title = "copy";
        // The client id in the text is read when the entry is built, but a click reads it again,
        // so the copied value is the one current at click time.
        msg.text = "GeTui ClientId :" + PushManager.getInstance().getClientid(getContext());
        msg.payload = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText("GeTui CID", PushManager.getInstance().getClientid(getContext
                        ()));
                cm.setPrimaryClip(data);
                TalkUiManager.getInstance().showDarkToast("已复制到剪切板");
            }
        };
        return msg;
    }

    private ObservableText getUMengId() {
        ObservableText msg = new ObservableText();
        msg.viewType = 1;
        msg.title = "copy";
        DebugSettings.getInstance();
        // The id is read once here, and the same value is copied on every click, unlike the push
        // client id above.
        String id = DebugSettings.getDeviceInfo(getContext());
        msg.text = "umeng :" + id;
        msg.payload = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText("umeng", id);
                cm.setPrimaryClip(data);
                TalkUiManager.getInstance().showDarkToast("已复制到剪切板");
            }
        };
        return msg;
    }

    private ObservableText userIdItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 0;
        // Text is fixed at build time and only refreshes when the entries are rebuilt on a mode
        // change.
        msg.text = "用户id:" + UserManager.getInstance().getUserId();
        return msg;
    }

    private ObservableText topicSwitchItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 2;
        msg.text = "输入作为话题发送";
        CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        };
        msg.payload = new Pair<>(false, check);
        return msg;
    }

    private ObservableText testVersionItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 2;
        msg.text = "测试版友盟调试开关";
        CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger2.log("WaStatisticsCenter +  " + isChecked);
                if (isChecked) {
                    // Checked turns the analytics debug mode on and clears
                    // StatisticsCenter.isInnerBuild; unchecked does the reverse. The switch starts
                    // off on every build.
                    MobclickAgent.setDebugMode(true);
                    StatisticsCenter.isInnerBuild = false;
                } else {
                    MobclickAgent.setDebugMode(false);
                    StatisticsCenter.isInnerBuild = true;
                }
            }
        };
        msg.payload = new Pair<Boolean, CompoundButton.OnCheckedChangeListener>(false, check);
        return msg;
    }

    private ObservableText contentReviewItem() {
        ObservableText msg = new ObservableText();
        msg.viewType = 2;
        msg.text = "内容审核人显示开关";
        CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                auditorSwitch.saveValue(isChecked);
            }
        };
        // The initial state comes from the stored preference, and each change is saved back.
        msg.payload = new Pair<>(auditorSwitch.getBoolean(), check);
        return msg;
    }

    // Updates the pending share count every 500 ms
    private void refreshItem(final ObservableText item) {
        // Each run schedules the next, so the refresh keeps repeating, and every pending task
        // holds a reference to this item.
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                String status = " 还剩分享任务 " + WeiboShareHelper.getInstance().pendingCount();
                item.setText(status);
                refreshItem(item);
            }
        }, 500);

    }

    @Override
    public void computeScroll() {
        // Drives the settle animation started in onViewReleased: while the helper reports more
        // movement, invalidate requests another frame, which calls back here.
        if (dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    // touches that start on the toggle or drag button go to the drag helper
    private boolean interceptingTouch;
    /**
     * Sees every event first, with the toggle passed as its view; its return value decides whether
     * the drag helper or the children get the event.
     */
    private ClickDetectTouchListener touchHandler = new ClickDetectTouchListener();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The target is chosen on ACTION_DOWN and kept for the rest of the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (UiUtils.isTouchInside(ev, toggleButton) || UiUtils.isTouchInside(ev, dragButton)) {
                interceptingTouch = true;
            } else {
                interceptingTouch = false;
            }
        }

        boolean handled = touchHandler.onTouch(toggleButton, ev);
        // During a gesture that began on a handle, every event the touch handler does not take
        // goes to the drag helper and is reported as consumed, so no child sees it.
        if (interceptingTouch && !handled) {
            dragHelper.processTouchEvent(ev);
            return true;
        }
        // When the touch handler took the event, the short-circuit skips the children.
        handled = handled || super.dispatchTouchEvent(ev);
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The panel reports itself one icon shorter than offered, and both panes get that size
        // minus one icon on each side. For example, offered 1080 by 1920 with a 96-pixel icon, the
        // panel is 1080 by 1824 and both panes are 888 by 1632.
        height -= iconSize;
        setMeasuredDimension(width, height);
        UiUtils.measureExact(toggleButton, iconSize, iconSize);
        UiUtils.measureExact(dragButton, iconSize, iconSize);
        UiUtils.measureExact(detailView, width - iconSize * 2, height - iconSize * 2);
        UiUtils.measureExact(debugListView, width - iconSize * 2, height - iconSize * 2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every layout pass puts the toggle back at its starting place, one icon below the top
        // edge, and the panes go back with it.
        UiUtils.layoutAt(toggleButton, 0, iconSize);

        left = iconSize / 2;
        // The panes' top-left corner is placed at the toggle's center, as during a drag.
        top = iconSize + iconSize / 2;

        // layout detail
        int width = detailView.getWidth();
        // The current size is preferred so that a size set by dragging the resize handle survives
        // later layouts.
        int height = detailView.getHeight();

        // if not layout, getWidth returns 0
        if (width == 0 || height == 0) {
            width = detailView.getMeasuredWidth();
            height = detailView.getMeasuredHeight();
        }

        detailView.layout(left, top, left + width, top + height);
        UiUtils.layoutAt(debugListView, left, top);

        // The resize handle sits inside the detail pane's bottom-right corner.
        left = detailView.getRight() - dragButton.getMeasuredWidth();
        top = detailView.getBottom() - dragButton.getMeasuredHeight();
        UiUtils.layoutAt(dragButton, left, top);
    }

    public void showItem(WaBaseDebugItem item) {
        // Shows a fresh copy of the entry rather than the list's own view: a new instance of the
        // same class with the same model and its extra view hidden.
        WaBaseDebugItem newItem = DebugSettings.createInstance(item.getClass(), getContext());
        newItem.setModel(item.mModel);
        newItem.hideExtroView();
        detailView.setContent(newItem);
        // The toggle is expected to find the list visible, so it hides the list and reveals the
        // pane; if the list were already hidden, it would instead clear the content just set.
        toggleDebugList();
    }
}
