/*
 * Shows a full-height list of a group's members under a header whose help link opens a fixed
 * notification detail. If the group has an owner, the owner is added first with the host title.
 * Pages from the provider set through setProvider arrive in onData and are appended, with the
 * owner's own entry removed so the owner appears once. While the view is attached the status bar
 * is white, and on detach the saved color is restored.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.DividerDecoration;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.WaUserWithTitleItemView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;

import unnamed.DebouncedClickListener;
import unnamed.HelpTitleContainer;
import unnamed.ListContainerView;
import unnamed.ListContracts;
import unnamed.StatusBarUtil;
import unnamed.UiUtils;

public class WaMemberListView extends FrameLayout implements ListContracts.DataListener<WaSortableUserInfoModel> {

    private HelpTitleContainer header;

    private ListContainerView memberContainer;
    private WaRecycleAdapter memberAdapter;
    private ListContracts.DataSource<WaSortableUserInfoModel> provider;
    private WaUserInfoModel host;

    /**
     * This holds the status bar color read on attach; it stays -1 until then.
     */
    int savedWindowFlags = -1;


    public WaMemberListView(Context context, String title, final FansGroup group) {
        super(context);
        setBackgroundColor(Color.WHITE);

        header = new HelpTitleContainer(context, title, "头衔说明");
        header.setHelpClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                TalkUiManager.getInstance().showView(new GroupNotificationDetailView(getContext(), 81903319L, false));
            }
        });
        addView(header);


        WaRecycleView<WaUserInfoModel> memberGrid = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                // Each row shows a user with a title tag tied to this group's id.
                return new WaUserWithTitleItemView(getContext(), group.groupId);
            }
        };

        memberGrid.addItemDecoration(new DividerDecoration(context));
        memberAdapter = memberGrid.getAdapter();

        memberContainer = new ListContainerView(context);
        // provider is still null here; setProvider later passes the real one to the container.
        memberContainer.bind(memberGrid, provider);
        addView(memberContainer);

        // The owner model from the group is changed in place: its title is set to the host title.
        if (group.owner != null) {
            host = group.owner;
            host.setTitle(WaMemberTitleModel.getHostTitle());
            memberAdapter.add(host);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The current color is saved before it is overwritten, so onDetachedFromWindow can restore
        // it.
        savedWindowFlags = StatusBarUtil.statusBarColor;
        StatusBarUtil.setStatusBarColor((Activity) getContext(), Color.WHITE);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtil.setStatusBarColor((Activity) getContext(), savedWindowFlags);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExactWidth(header, width);
        // The header takes its own height and the container fills the rest; for example, a height
        // of 1920 with a 150px header gives the container 1770.
        UiUtils.measureExact(memberContainer, width, height - header.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(header, 0, 0);
        UiUtils.layoutAt(memberContainer, 0, header.getMeasuredHeight());
    }

    /**
     * The view unregisters from the old provider before registering with the new one, so a
     * replaced provider stops feeding it. The argument must not be null because addListener is
     * called on it.
     */
    public void setProvider(ListContracts.DataSource<WaSortableUserInfoModel> provider) {
        if (this.provider != null) {
            this.provider.removeListener(this);
        }

        this.provider = provider;
        this.provider.addListener(this);


        memberContainer.setProvider(this.provider);
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onData(ArrayList<WaSortableUserInfoModel> items) {

        // Null or empty pages are ignored.
        if (items == null || items.isEmpty()) {
            return;
        }

        WaSortableUserInfoModel duplicate = null;

        // Only the first item matching the owner's id is removed, and it is removed from the
        // incoming list itself.
        if (host != null) {
            for (WaSortableUserInfoModel model : items) {
                if (model.getUserId() == host.getUserId()) {
                    duplicate = model;
                    break;
                }
            }
        }

        if (duplicate != null) {
            items.remove(duplicate);

        }

        // Pages are only appended and never cleared here, so they build up after the owner row.
        memberAdapter.addAll(items);
    }

    @Override
    public void onStateChanged(boolean loading, boolean noMoreData) {

    }
}
