/*
 * Shows a white full-screen picker with a title bar above a selectable topic list, fills the list
 * from a remote JSON endpoint, and submits the user's picks when the title-bar action fires. The
 * constructor picks one of two modes from isTag. In tag mode the list comes from loadTopics, and
 * the action diffs the picks against the initial selectedItems to follow new keys and unfollow
 * dropped ones. The screen closes only after both calls report success. In the other mode the list
 * comes from loadTags, and the action sends all picks to updateTaste and closes whatever the
 * result. onMeasure and onLayout stack the title bar over the list, and the list takes the rest of
 * the height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.CategoryManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

public class InterestTagView extends FrameLayout{
    private TitleBar2 titleBar;
    private TopicSelectView2 topicList;

    /**
     * Tag mode loads tagListUrl through loadTopics, and the other mode loads topicListUrl through
     * loadTags, so each URL is used by the loader whose name does not match it.
     */
    private String topicListUrl = "https://api.service.example/topic/map/root/sub/list?topic_id=11";
    private String tagListUrl = "https://api.service.example/topic/map/root/sub/tag/list";

    /**
     * Initial picks from the caller. They premark children in loadTopics and are the baseline for
     * the follow/unfollow diff. The field stays null when the constructor receives null.
     */
    private ArrayList<TopicItem> selectedItems;
    public InterestTagView(@NonNull Context context, boolean isTag, ArrayList<TopicItem> items) {
        super(context);
        setBackgroundColor(Color.WHITE);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("兴趣");
        titleBar.setActionText("完成");
        addView(titleBar);

        topicList = new TopicSelectView2(getContext());
        topicList.setPadding(0, UiUtils.dpToPxRounded(15), 0, 0);
        addView(topicList);

        if(items != null) this.selectedItems = items;//初始已选择的items

        if(isTag){
            loadTopics(tagListUrl);
            titleBar.setTitle("感兴趣的标签");
            titleBar.setAction(new BaseTask() {
                @Override
                public void execute() {
                    List<TopicItem> items = topicList.getSelect();
                    List<TopicItem> selectedItems = InterestTagView.this.selectedItems;

                    // A pick counts as new only if the inner loop reaches the last initial item
                    // without a key match. Key 0 is never followed. Example: initial keys {3,5},
                    // picks {5,7} gives follow [7] and unfollow [3]. An empty selectedItems would
                    // count nothing as new, so it skips the diff like a null one.
                    if(selectedItems != null && !selectedItems.isEmpty()){//判断是否选择到新的标签
                        List<TopicItem> toFollow = new ArrayList<>();
                        for(TopicItem ti : items){
                            for(TopicItem it : selectedItems){
                                if(ti.key == it.key){
                                    break;
                                }
                                // A reference check against the object at the last index, so
                                // toFollow gets the pick only once the loop has passed every
                                // earlier initial item without a key match.
                                if(it == selectedItems.get(selectedItems.size() - 1)){
                                    if(ti.key != 0){
                                        toFollow.add(ti);
                                    }
                                }
                            }
                        }
                        // Starts at 2, one count for the follow call and one for the unfollow
                        // call. Only the callback that brings it to 0 closes the screen. A failure
                        // shows a toast and leaves the count above 0, so the screen stays open.
                        final AtomicInteger pending = new AtomicInteger(2);
                        UserManager.getInstance().followTopics(toFollow, new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer code) {
                                if(code == 0){
                                    if(pending.decrementAndGet() == 0) TalkUiManager.getInstance().dismissCurrent();
                                }else{
                                    TalkUiManager.getInstance().showRedToast("关注失败，请稍后重试");
                                }
                            }
                        });

                        // Mirrors the loop above with the roles swapped: an initial item is
                        // unfollowed when no pick has its key. Unlike toFollow, key 0 is not
                        // filtered out here. With no picks the inner loop never runs, so nothing
                        // is unfollowed.
                        List<TopicItem> toUnfollow = new ArrayList<>();
                        for(TopicItem it : selectedItems){//判断是否取消了标签
                            for(TopicItem ti : items){
                                if(it.key == ti.key){
                                    break;
                                }
                                if(ti == items.get(items.size() - 1)){
                                    toUnfollow.add(it);
                                }
                            }
                        }
                        UserManager.getInstance().unfollowTopics(toUnfollow, new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer code) {
                                if(code == 0){
                                    if(pending.decrementAndGet() == 0) TalkUiManager.getInstance().dismissCurrent();
                                }else{
                                    TalkUiManager.getInstance().showRedToast("取消关注失败，请稍后重试");
                                }
                            }
                        });
                    }
                    // This runs whether or not the diff ran. Every pick with a non-zero key is
                    // passed to notifyTasteChanged; picks are followed here only when no diff ran.
                    List<TopicItem> list = new ArrayList<>();
                    for(TopicItem ti : items){
                        if(ti.key != 0){
                            list.add(ti);
                        }
                    }
                    UserManager.getInstance().notifyTasteChanged(list);
                    // This is the fallback when there was no baseline. It makes a single follow
                    // call with every non-zero pick, so it closes on success directly, without a
                    // counter.
                    if(selectedItems == null || selectedItems.isEmpty()){
                        UserManager.getInstance().followTopics(list, new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer code) {
                                if(code == 0){
                                    TalkUiManager.getInstance().dismissCurrent();
                                }else{
                                    TalkUiManager.getInstance().showRedToast("关注失败，请稍后重试");
                                }
                            }
                        });
                    }
                }
            });
        }else{
            // Same two-mode split as above. loadTags premarks children from the profile's taste
            // instead of from selectedItems.
            loadTags(topicListUrl);
            titleBar.setAction(new BaseTask() {
                @Override
                public void execute() {
                    ArrayList<TopicItem> items = topicList.getSelect();

                    // The result code is ignored. The dismissal is handed to TalkUiManager.post
                    // and runs after success or failure alike.
                    UserManager.getInstance().updateTaste(items, new ResultCallback<Integer>() {
                        @Override
                        public void onResult(Integer code) {
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    TalkUiManager.getInstance().dismissCurrent();
                                }
                            });
                        }
                    });

                }
            });
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar gets the parent's width spec and an UNSPECIFIED height, so it takes its
        // own height. The list then gets exactly what is left: with a height of 1920 and a title
        // bar of 144, the list is 1776.
        titleBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        topicList.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - titleBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // This reads getBottom from the layout done on the previous line, so the title bar must be
        // laid out first.
        UiUtils.layoutAt(topicList, 0, titleBar.getBottom());
    }

    //获取标签列表
    private void loadTopics(String url) {
        // On an error, a null body, or an empty or unparseable array, the list is left as it was.
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                    if(e != null){
                        return;
                    }
                    if(result != null){
                        JSONArray array = ClickGuard.parseArray(result);
                        if(array == null || array.length() == 0){
                            return;
                        }
                        final ArrayList<TopicItem> topics = new ArrayList<>();
                        List<TopicItem> selectedItems = InterestTagView.this.selectedItems;

                        for(int i = 0; i < array.length(); i++){
                            // A root entry missing "root" or "sub", or one whose children fail to
                            // parse, is dropped whole by the empty catch, and the loop moves on to
                            // the next entry.
                            try{
                                JSONObject object = array.getJSONObject(i);
                                TopicItem item = new TopicItem();
                                item.title = object.getString("root");
                                item.color = CategoryManager.getInstance().getAccentColor(item.title);
                                item.children = parseSubTopics(object.getJSONArray("sub"), item.color);
                                boolean selected_children = false;
                                for(TopicItem it : item.children){
                                    // The match goes through contains, so it depends on how
                                    // TopicItem defines equality.
                                    if(selectedItems != null && selectedItems.contains(it)){
                                        it.selected = true;
                                        selected_children = true;
                                    }
                                }
                                // A parent is marked selected when at least one of its children
                                // is.
                                item.selected = selected_children;
                                topics.add(item);
                            }catch (JSONException e1){

                            }
                        }
                        // topics is built inside the network callback and handed to
                        // TalkUiManager.post before it reaches the list.
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                topicList.setModel(topics);
                            }
                        });
                    }
            }
        });
    }


    //获取兴趣标签列表
    private void loadTags(String path){
        ApiClient.get(path, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                    if(e != null){
                        //拉取失败
                        return;
                    }
                    if(result != null){
                        JSONArray array = ClickGuard.parseArray(result);
                        if(array == null || array.length() == 0){
                            return;
                        }

                        final ArrayList<TopicItem> topics = new ArrayList<>();
                        // Preselection comes from the profile's taste here. Apart from that,
                        // parsing is the same as in loadTopics.
                        List<TopicItem> selectedTags = UserManager.getInstance().getProfile().getTaste();

                        for(int i = 0; i < array.length(); i++){
                            try{
                                JSONObject object = array.getJSONObject(i);
                                TopicItem item = new TopicItem();
                                item.title = object.getString("root");
                                item.color = CategoryManager.getInstance().getAccentColor(item.title);
                                item.children = parseSubTopics(object.getJSONArray("sub"), item.color);
                                boolean selected_children = false;
                                for(TopicItem it : item.children){
                                    if(selectedTags != null && selectedTags.contains(it)){
                                        it.selected = true;
                                        selected_children = true;
                                    }
                                }
                                item.selected = selected_children;
                                topics.add(item);
                            }catch (JSONException e1){

                            }
                        }
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                topicList.setModel(topics);
                            }
                        });
                    }
            }
        });
    }

    /**
     * Each child takes its parent's color, and "display", "text" and "id" become title, subtitle
     * and key. Every child starts collapsed. A null or empty array gives an empty list. A child
     * missing any of these fields throws out to the caller, which drops the whole root entry.
     */
    private ArrayList<TopicItem> parseSubTopics(JSONArray array, int color) throws JSONException{
        ArrayList<TopicItem> items = new ArrayList<>();
        if(array == null || array.length() == 0) return  items;
        for(int i = 0; i < array.length(); i++){
            TopicItem item = new TopicItem();
            JSONObject object = array.getJSONObject(i);
            item.color = color;
            item.title = object.getString("display");
            item.subtitle = object.getString("text");
            item.key = object.getLong("id");
            item.collapsed = true;
            items.add(item);
        }
        return items;
    }

}
