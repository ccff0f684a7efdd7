/*
 * Full-screen page that lists hot users of one kind in a five-column grid beneath a title bar.
 * loadUsers shows the loading state and fetches award-title entries through FansGroupManager. It
 * turns each JSON object into a user with a title, keeps only the users whose title name matches
 * the requested type, and appends them to the grid. A null response or any parse error shows the
 * error state, and retry re-runs the same load with the same type. During measuring, the title bar
 * takes its natural height and the state layout gets the rest.
 */
package cn.fenbedex.talkmoment.card_feature.main.hot;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.StateLayout;
import unnamed.TitleContainer;
import unnamed.UiUtils;

public class HotListPage extends FrameLayout {

    private TitleContainer titleBar;
    private StateLayout stateLayout;
    private WaRecycleView recycleView;

    public HotListPage(@NonNull Context context, String title) {
        super(context);

        setBackgroundColor(Color.WHITE);

        titleBar = new TitleContainer(context);
        titleBar.setTitle(title);
        addView(titleBar);

        stateLayout = new StateLayout(context);

        // Each grid cell is a WaHotUserItemView; viewType is not consulted.
        recycleView = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                return new WaHotUserItemView(getContext());
            }
        };

        GridLayoutManager glm = new GridLayoutManager(getContext(), 5);
        recycleView.setLayoutManager(glm);

        // The grid sits inside the state layout, so the loading, error and content states share
        // one area below the title.
        stateLayout.setContent(recycleView);
        addView(stateLayout);

    }


    public void loadUsers(final int type) {
        stateLayout.showLoading();
        // The listener is set on every load, so retry always reloads the type from the latest
        // call.
        stateLayout.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                loadUsers(type);
            }
        });

        FansGroupManager.getInstance().fetchAwardTitles("d706832d1e2a47fd25df58cb1b7d3b26", 0, 5000, new ResultCallback<JSONArray>() {
            @Override
            public void onResult(JSONArray jsonArray) {
                // A null array is the failure signal: the error state shows and nothing is parsed.
                if (jsonArray == null) {
                    stateLayout.showError();
                    return;
                }else {
                    stateLayout.setEmptyVisible(false);
                }

                try {
                    ArrayList<WaSortableUserInfoModel> users = new ArrayList<>();
                    // A missing uid, name, avatar or title key throws and jumps straight to the
                    // error state before anything reaches the adapter, so a partial list is never
                    // added.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject o = jsonArray.getJSONObject(i);
                        WaSortableUserInfoModel userInfoModel = new WaSortableUserInfoModel();

                        userInfoModel.setUserId(o.getInt("uid"));
                        userInfoModel.setNickName(o.getString("name"));
                        userInfoModel.setAvatar(o.getString("avatar"));

                        WaMemberTitleModel titleModel = new WaMemberTitleModel();
                        JSONObject titleJo = o.getJSONObject("title");
                        titleModel.mLevel = titleJo.getInt("level");
                        titleModel.mTitle = titleJo.getString("name");
                        titleModel.mType = titleJo.getString("type");

                        // Users whose title name is empty are dropped here, so the equals checks
                        // below only see non-empty titles.
                        if (!StringUtils.isEmpty(titleModel.mTitle)) {
                            userInfoModel.setTitle(titleModel);
                            users.add(userInfoModel);
                        }

                    }

                    ArrayList<WaSortableUserInfoModel> models = new ArrayList<>();

                    for (WaSortableUserInfoModel u : users) {
                        // Type 0 keeps users whose title equals the first literal, and any other
                        // type keeps those matching the second. For example, three users titled
                        // with the first literal, the second literal and something else give one
                        // user for type 0 and one user for type 1.
                        if (type == 0) {
                            if (u.getTitle().mTitle.equals("认证妆娘")) {
                                models.add(u);
                            }
                        }else {
                            if (u.getTitle().mTitle.equals("认证coser")) {
                                models.add(u);
                            }
                        }
                    }

                    // Appends without clearing, so the adapter ends up holding its earlier items
                    // plus this result.
                    recycleView.getAdapter().addAll(models);
                }catch (Exception e) {
                    stateLayout.showError();

                }
            }
        });

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 is UNSPECIFIED, so the title bar takes its natural height and the
        // state layout gets the remainder; for example, 1920 px total minus a 144 px bar leaves
        // 1776 px.
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(stateLayout, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // Stacks the state layout directly under the title bar.
        UiUtils.layoutAt(stateLayout, 0 ,titleBar.getBottom());
    }
}
