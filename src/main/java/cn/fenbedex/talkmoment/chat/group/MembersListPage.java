/*
 * Full-screen view that lists a room's members in a five-column grid under a title bar. Loading is
 * two chained requests: room info first, stored in roomInfo, then the member list, with the host
 * placed ahead of the other members. updateActionItems then appends invite and kick cells based on
 * roomInfo's capacity and on whether the current user hosts the room. Tapping an action cell opens
 * GroupMemberEditView. The chosen users go to the constructor's callback with true for invite and
 * false for kick, the grid is updated in place, and updateActionItems runs again.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.CircleCropTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * 查看成员
 */
public class MembersListPage extends FrameLayout {

    private TitleBar2 titleBar;
    private StateLayout stateView;
    private WaRecycleView<MemberEntry> recyclerView;
    private WaRecycleAdapter<MemberEntry, ?> adapter;

    private String roomId;
    /**
     * Set by the first request in loadMembers. updateActionItems and action-cell clicks
     * dereference it, so they rely on that request having succeeded.
     */
    private GroupInfo roomInfo;

    /**
     * Receives the users picked in GroupMemberEditView and a flag that is true only for the invite
     * action.
     */
    private FlaggedResultCallback<List<WaUserInfoModel>, Boolean> callback;

    public MembersListPage(@NonNull Context context, String roomId, FlaggedResultCallback<List<WaUserInfoModel>, Boolean> callback) {
        super(context);
        this.roomId = roomId;
        this.callback = callback;

        setBackgroundColor(Color.WHITE);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("成员");
        addView(titleBar);

        recyclerView = new WaRecycleView<MemberEntry>(getContext()) {
            @Override
            protected WaBaseRecycleItem<MemberEntry> getItemView(ViewGroup parent, int viewType) {
                // View types follow MemberEntry.type; any value other than -1 and 1 falls back to
                // a user cell.
                switch (viewType) {
                    case -1:
                        return new ActionItem(getContext(), -1);
                    case 0:
                        return new UserItem(getContext());
                    case 1:
                        return new ActionItem(getContext(), 1);
                    default:
                        return new UserItem(getContext());
                }
            }

            @Override
            protected int getViewType(int position) {
                MemberEntry item = mAdapter.get(position);
                return item.type;
            }
        };
        recyclerView.setPadding(UiUtils.dpToPxRounded(12), UiUtils.dpToPxRounded(15), UiUtils.dpToPxRounded(12), UiUtils.dpToPxRounded(15));
        // Five cells per row. The decoration adds only 16dp of bottom spacing, so horizontal
        // spacing comes from the grid and the padding.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        recyclerView.addItemDecoration(new ItemSpacingDecoration(UiUtils.dpToPxRounded(16)));
        adapter = recyclerView.getAdapter();

        stateView = new StateLayout(getContext());
        stateView.setContent(recyclerView);
        StateConfig stateConfig = new StateConfig();
        stateConfig.setMessage("空空如也~");
        stateView.setConfig(stateConfig);
        // Retry repeats both requests from the start, including the room info fetch.
        stateView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMembers();
            }
        });
        addView(stateView);

        // load data
        loadMembers();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 means UNSPECIFIED, so the title bar chooses its own height.
        titleBar.measure(widthMeasureSpec, 0);

        // The state view gets exactly the height the title bar leaves: with h at 1920 and a 144px
        // title bar, it is measured at 1776.
        int stateViewHeight = h - titleBar.getMeasuredHeight();
        stateView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(stateViewHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // Placed directly under the title bar, whose bottom is known only after the previous line
        // has positioned it.
        UiUtils.layoutAt(stateView, 0, titleBar.getBottom());
    }

    private void loadMembers() {
        // In either request, an error, a non-zero err_no, a missing result or a parse failure ends
        // in showError.
        ApiClient.get("https://api.chat.example/arena/room/expert/get?uid=" + AppSettings.getUid() + "&room=" + roomId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception err, String text) {
                if (err != null || text == null) {
                    stateView.showError();
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    if (json.optInt("err_no") != 0) {
                        stateView.showError();
                        return;
                    }

                    JSONObject result = json.optJSONObject("result");
                    if (result == null) {
                        stateView.showError();
                        return;
                    }
                    // roomInfo is replaced before the member request starts, so it stays updated
                    // even if that second request fails.
                    roomInfo = GroupInfo.fromJson(result);

                    // Sent only after room info succeeds; it passes the room id but no uid.
                    ApiClient.get("https://api.chat.example/arena/room/expert/members/list?room=" + roomId, new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception err, String text) {
                            if (err != null || text == null) {
                                stateView.showError();
                                return;
                            }

                            try {
                                JSONObject json = new JSONObject(text);
                                if (json.optInt("err_no") != 0) {
                                    stateView.showError();
                                    return;
                                }
                                JSONObject result = json.optJSONObject("result");
                                if (result == null) {
                                    stateView.showError();
                                    return;
                                }
                                JSONArray jsonMembers = result.optJSONArray("members");
                                List<MemberEntry> members = new ArrayList<>();

                                WaUserInfoModel host = JsonHelper.fromJsonObject(WaUserInfoModel.class, result.optJSONObject("host"));
                                // The host is placed at index 0 with isHost set. ActionItem's
                                // member collection and its invite insertion both rely on that
                                // position.
                                members.add(new MemberEntry(true, host));

                                for (int i = 0; jsonMembers != null && i < jsonMembers.length(); i++) {
                                    members.add(new MemberEntry(false, JsonHelper.fromJsonObject(WaUserInfoModel.class, jsonMembers.optJSONObject(i))));
                                }
                                stateView.setEmptyVisible(members.isEmpty());
                                // The list is replaced as a whole, dropping any earlier action
                                // cells, and updateActionItems adds them back.
                                adapter.replaceWith(members);
                                updateActionItems();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                stateView.showError();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    stateView.showError();
                }
            }
        });
    }

    /**
     * memberCount counts user entries, host included. With capacity 5 and the host plus 3 members,
     * 4 < 5, so an invite cell is appended; at 5 it is removed. The kick cell needs the current
     * uid to match the host and memberCount above 2, for example the host plus 2 members.
     */
    private void updateActionItems() {
        // 1、成员未满时显示邀请按钮
        // 2、房主且成员人数超过2人时，显示移除按钮
        int memberCount = 0;
        for (int i = 0; i < adapter.size(); i++) {
            if (adapter.get(i).type == 0) {
                memberCount++;
            }
        }
        // member ends up null when no invite cell exists, because each non-matching entry resets
        // it before the next iteration.
        MemberEntry member = null;
        for (int i = 0; i < adapter.size(); i++) {
            member = adapter.get(i);
            if (member.type == 1) {
                break;
            }
            member = null;
        }
        // invite
        if (memberCount < roomInfo.getCapacity()) {
            if (member == null) {
                MemberEntry entry = new MemberEntry(1);
                // adapter.add appends, so action cells follow all users. When both are added in
                // one pass, the invite cell comes before the kick cell.
                adapter.add(entry);
            }
        } else {
            if (member != null) {
                adapter.remove(member);
            }
        }
        // kick
        if (roomInfo.getHost().getUserId() == AppSettings.getUid()) {
            if (memberCount > 2) {
                member = null;
                for (int i = 0; i < adapter.size(); i++) {
                    member = adapter.get(i);
                    if (member.type == -1) {
                        break;
                    }
                    member = null;
                }
                if (member == null) {
                    MemberEntry entry = new MemberEntry(-1);
                    adapter.add(entry);
                }
            } else {
                member = null;
                for (int i = 0; i < adapter.size(); i++) {
                    member = adapter.get(i);
                    if (member.type == -1) {
                        break;
                    }
                    member = null;
                }
                if (member != null) {
                    adapter.remove(member);
                }
            }
        }
    }

    /**
     * One grid cell: either a user, with isHost marking the room host, or an action cell whose
     * user stays null.
     */
    static class MemberEntry {
        private boolean isHost = false;
        private int type = 0; // 0用户，-1移除按钮，1邀请按钮
        private WaUserInfoModel user;

        public MemberEntry(int type) {
            this.type = type;
        }

        public MemberEntry(boolean isHost, WaUserInfoModel user) {
            this.isHost = isHost;
            this.user = user;
        }
    }

    class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set, which puts 16dp between rows.
            outRect.bottom = spacing;
        }
    }

    class UserItem extends WaBaseRecycleItem<MemberEntry> {

        /**
         * Fixed 56dp cell width, whatever the grid's column width is.
         */
        private final int mWidth = UiUtils.dpToPxRounded(56);
        private ImageView mAvatar;
        private TextView mName;
        private TextView mCaptainFlag;

        public UserItem(@NonNull Context context) {
            super(context);
            mAvatar = new ImageView(getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);
            mName = new TextView(getContext());
            mName.setTextSize(14);
            mName.setTextColor(0xFF808080);
            mName.setGravity(Gravity.CENTER);
            mName.setSingleLine();
            mName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mName);
            mCaptainFlag = new TextView(getContext());
            mCaptainFlag.setTextSize(10);
            mCaptainFlag.setTextColor(0xFFFFFFFF);
            mCaptainFlag.setBackgroundResource(R.drawable.radius_46c01b_4);
            mCaptainFlag.setGravity(Gravity.CENTER);
            mCaptainFlag.setText("组长");
            mCaptainFlag.setVisibility(GONE);
            addView(mCaptainFlag);

            setOnClickListener(new DebouncedClickListener(true) {
                @Override
                public void onSafeClick(View view) {
                    // Opens ProfileApi's fans group page for this cell's user id, but only once a
                    // model is bound.
                    if (mModel == null) return;
                    ProfileApi.openFansGroup(getContext(), mModel.user.getUserId());
                }
            });
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            UiUtils.measureSquare(mAvatar, UiUtils.dpToPxRounded(50));
            UiUtils.measureExact(mCaptainFlag, UiUtils.dpToPxRounded(28), UiUtils.dpToPxRounded(14));
            mName.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), 0);
            // Height is the avatar plus the name plus 4dp; for example, a 50dp avatar and a 20dp
            // name line give 74dp.
            int height = mAvatar.getMeasuredHeight() + mName.getMeasuredHeight() + UiUtils.dpToPxRounded(4);
            setMeasuredDimension(mWidth, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mAvatar, (getMeasuredWidth() - mAvatar.getMeasuredWidth()) / 2, 0);
            // The host flag is centred horizontally and starts 12dp above the avatar's bottom, so
            // it overlaps the avatar.
            UiUtils.layoutAt(mCaptainFlag, (getMeasuredWidth() - mCaptainFlag.getMeasuredWidth()) / 2, mAvatar.getBottom() - UiUtils.dpToPxRounded(12));
            UiUtils.layoutAt(mName, 0, getMeasuredHeight() - mName.getMeasuredHeight());
        }

        @Override
        protected void onModelChanged(MemberEntry member) {
            // The flag is updated before the destroyed-context check, so it stays correct even
            // when the image load and the name update below are skipped.
            mCaptainFlag.setVisibility(member.isHost ? VISIBLE : GONE);

            if (ClickGuard.isContextDestroyed(getContext()))
                return;

            // The avatar is circle-cropped to 50dp and cached on disk in all variants, with the
            // default avatar shown until it loads.
            Glide.with(getContext())
                    .load(member.user.getAvatar())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(
                            new CircleCropTransformation(getContext(), UiUtils.dpToPxRounded(50)))
                            .placeholder(R.drawable.expert_room_default_avatar))
                    .into(mAvatar);
            mName.setText(member.user.getNickName());
        }
    }

    class ActionItem extends WaBaseRecycleItem<MemberEntry> {

        private final int mWidth = UiUtils.dpToPxRounded(56);
        private ImageView mIcon;

        public ActionItem(@NonNull Context context, final int type) {
            super(context);
            mIcon = new ImageView(getContext());
            mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mIcon);

            // The constructor's type fixes both the icon and the edit mode for the life of this
            // cell; other values get no icon.
            if (type == 1) {
                mIcon.setImageResource(R.drawable.members_invite_icon);
            } else if (type == -1) {
                mIcon.setImageResource(R.drawable.members_kick_icon);
            }
            mIcon.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPxRounded(50)));

            setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
                @Override
                public void onItemClick(Object model, View view) {
                    List<WaUserInfoModel> members = new ArrayList<>();
                    // Takes the user entries from index 1 on, leaving out the host at 0 and every
                    // action cell.
                    for (int i = 1; i < adapter.size(); i++) {
                        if (adapter.get(i).type == 0) {
                            members.add(adapter.get(i).user);
                        }
                    }
                    // roomInfo carries the current non-host members into GroupMemberEditView,
                    // replacing whatever list it held before.
                    roomInfo.setMembers(members);
                    GroupMemberEditView div = new GroupMemberEditView(getContext(), type, roomInfo, new ResultCallback<List<WaUserInfoModel>>() {
                        @Override
                        public void onResult(List<WaUserInfoModel> invitees) {
                            // Reports to the callback before touching the grid; true marks an
                            // invite result.
                            callback.onResult(invitees, type == 1);
                            if (type == 1) {
                                // 插入的位置在房主后面,其他成员最前面
                                List<MemberEntry> tmp = new ArrayList<>();
                                for (WaUserInfoModel invitee : invitees) tmp.add(new MemberEntry(false, invitee));
                                int index = 0;
                                // Scanning from the end, index settles on the first user entry,
                                // which is the host at 0, so invitees land at 1. For [host, A, B,
                                // invite] with invitees X and Y, the result is [host, X, Y, A, B,
                                // invite].
                                for (int i = adapter.size() - 1; i >= 0; i--) {
                                    if (adapter.get(i).type == 0) {
                                        index = i;
                                    }
                                }
                                adapter.addAll(index + 1, tmp);
                            } else if (type == -1) {
                                List<MemberEntry> tmp = new ArrayList<>();
                                // Matching goes through contains and so relies on
                                // WaUserInfoModel's equals. Matches are gathered first and removed
                                // afterwards, so removal never shifts the indices being scanned.
                                for (int i = 0; i < adapter.size(); i++) {
                                    MemberEntry entry = adapter.get(i);
                                    if (entry.user == null) continue;
                                    if (invitees.contains(entry.user)) {
                                        tmp.add(adapter.get(i));
                                    }
                                }
                                for (MemberEntry item : tmp) {
                                    adapter.remove(item);
                                }
                            }
                            // Re-evaluates the invite and kick cells against the new member count.
                            updateActionItems();
                        }
                    });
                    TalkUiManager
                            .getInstance()
                            .showView(div);
                }
            });
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The icon is a square as wide as the 56dp cell, and the cell's height follows the
            // measured icon.
            UiUtils.measureSquare(mIcon, mWidth);
            setMeasuredDimension(mWidth, mIcon.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mIcon, 0, 0);
        }

        @Override
        protected void onModelChanged(MemberEntry member) {
        }
    }
}
