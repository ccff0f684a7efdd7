/*
 * Builds a two-row list of certified users inside a StateLayout that switches between loading,
 * error and list content. The constructor and the retry button both call loadCertifiedUsers. It
 * clears the adapter, shows loading and asks FansGroupManager for a JSON array of users with
 * titles. The callback turns each entry into a WaSortableUserInfoModel, keeps those with a
 * non-empty title, and splits them by exact title name into two HotListModel rows. The first row
 * keeps HotListModel's default type and the second sets type 1, which getViewType passes on to the
 * list.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.main.hot.HotListModel;
import cn.fenbedex.talkmoment.card_feature.main.hot.WaHotListItem;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.StateLayout;

public class CertifiedUserView extends FrameLayout {

    private WaRecycleView<HotListModel> recycleView;  //列表
    private StateLayout statusView;

    public CertifiedUserView(@NonNull Context context) {
        super(context);

        //状态
        statusView = new StateLayout(context);
        // The StateLayout is the only direct child; the list is handed to it as content below
        // rather than added to this view directly.
        this.addView(statusView);

        //名人榜
        recycleView = new WaRecycleView<HotListModel>(context) {
            @Override
            protected WaBaseRecycleItem<HotListModel> getItemView(ViewGroup viewGroup, int i) {
                // Every view type gets a WaHotListItem; the parameter i plays no part in the
                // choice.
                return new WaHotListItem(getContext());
            }

            @Override
            protected int getViewType(int position) {
                return mAdapter.get(position).type;
            }
        };
        statusView.setContent(recycleView);
        statusView.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                loadCertifiedUsers();
            }
        });

        loadCertifiedUsers();
    }

    public void loadCertifiedUsers() {
        FansGroupManager manager = FansGroupManager.getInstance();
        // Clearing before the fetch keeps a retry from appending a second pair of rows after the
        // old ones.
        recycleView.getAdapter().clear();
        statusView.showLoading();
        manager.fetchAwardTitles("d706832d1e2a47fd25df58cb1b7d3b26", 0, 5000, new ResultCallback<JSONArray>() {
            @Override
            public void onResult(JSONArray jsonArray) {
                // A null array is the failure signal: the error state is shown and nothing is
                // added. A non-null array, even an empty one, hides the empty view and still
                // yields both rows.
                if (jsonArray == null) {
                    statusView.showError();
                    return;
                } else {
                    statusView.setEmptyVisible(false);
                }

                try {
                    ArrayList<WaSortableUserInfoModel> modelList = new ArrayList<>();
                    // getInt, getString and getJSONObject throw JSONException when a key is
                    // missing or has the wrong type. So one malformed entry sends control to the
                    // catch before any row is added, and the list stays empty.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject feedObject = jsonArray.getJSONObject(i);
                        WaSortableUserInfoModel model = new WaSortableUserInfoModel();
                        model.setUserId(feedObject.getInt("uid"));
                        model.setNickName(feedObject.getString("name"));
                        model.setAvatar(feedObject.getString("avatar"));
                        WaMemberTitleModel memberModel = new WaMemberTitleModel();
                        JSONObject titleObject = feedObject.getJSONObject("title");
                        memberModel.mLevel = titleObject.getInt("level");
                        memberModel.mTitle = titleObject.getString("name");
                        memberModel.mType = titleObject.getString("type");
                        // Entries whose title name is empty are dropped here and never reach
                        // either row.
                        if (!StringUtils.isEmpty(memberModel.mTitle)) {
                            model.setTitle(memberModel);
                            modelList.add(model);
                        }
                    }

                    ArrayList<WaUserInfoModel> ca = new ArrayList<>();  //认证妆娘
                    ArrayList<WaUserInfoModel> cc = new ArrayList<>();  //认证coser
                    // Titles are compared exactly, and any title other than the two strings is
                    // dropped; for example a user titled 认证Coser lands in neither list.
                    for (WaSortableUserInfoModel model : modelList) {
                        if (model.getTitle().mTitle.equals("认证妆娘")) {
                            ca.add(model);
                        } else if (model.getTitle().mTitle.equals("认证coser")) {
                            cc.add(model);
                        }
                    }
                    // Both rows are added even when their user lists are empty.
                    HotListModel ca_model = new HotListModel();
                    ca_model.users = ca;
                    recycleView.getAdapter().add(ca_model);

                    HotListModel cc_model = new HotListModel();
                    cc_model.type = 1;
                    cc_model.users = cc;
                    recycleView.getAdapter().add(cc_model);

                } catch (Exception e) {
                    statusView.showError();
                }
            }
        });
    }
}
