package cn.fenbedex.talkmoment.card_feature.talk.private_talk;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.data.WaChatStateModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseTalkList;
import unnamed.ClickGuard;
import unnamed.LabChatManager;
import unnamed.UniqueCommentItem;

public class LabChatLoader extends BaseTalkList {


    @Override
    protected UniqueCommentItem parseItem(JSONObject json) {
        return parseFirstModel(json);
    }

    @Override
    protected void onItemUpdated(UniqueCommentItem item) {
        saveAndNotify((WaLabChatModel) item);
    }

    public LabChatLoader(WaTalkModel talkModel) {
        super(talkModel);
    }



    @Override
    protected void loadItems(final ResultCallback callback) {
        WaLabChatModel.queryUnreadAndHistory(talkModel.mRoomId, talkModel.mLastReadTime,
                new ResultCallback<List>() {
                    @Override
                    public void onResult(List data) {
                        if(data == null){
                            callback.onResult(null);
                            return;
                        }

                        ArrayList list = (ArrayList) data;
                        for (WaLabChatModel model : (ArrayList<WaLabChatModel>) list) {
                            if (StringUtils.isNotEmpty(model.mState)) {
                                WaChatStateModel stateModel = JsonHelper.fromJson(WaChatStateModel.class, model.mState);
                                model.setStateModel(stateModel);
                            } else {
                                model.setStateModel(new WaChatStateModel());
                            }
                        }
                        callback.onResult(list);
                    }
                });
    }


    protected WaLabChatModel parseFirstModel(JSONObject json) {
        ArrayList<WaLabChatModel> models = LabChatManager.parseMessages(json);
        if (models.isEmpty()) {
            return null;
        } else {
            return models.get(0);
        }
    }

    @Override
    protected void onItemsChanged() {
        if (sortAndGetItems().isEmpty()) {
            return;
        }
        ArrayList list = new ArrayList<>(items);
        for (WaLabChatModel model : (ArrayList<WaLabChatModel>) list) {
            try{
                WaLabChatModel.insertFetchAndKeepTransient(model);
            } catch (Exception e) {

            }
        }

        WaLabChatModel lastItem = (WaLabChatModel) list.get(list.size() - 1);
        boolean notRead = talkModel.mLastUpdateTime != lastItem.getTime();
        talkModel.mLastMessage = lastItem.getSummary();
        talkModel.mLastUpdateTime = lastItem.getTime();
        if (listener != null && listener.isListening()) {
            talkModel.mUnReadNum = 0;
            talkModel.mLastReadTime = lastItem.getTime();
        } else {
            talkModel.mUnReadNum = getUnreadCount(talkModel.mLastReadTime);
        }
        if (talkModel.mType == 5 && notRead) {
            flushPendingItems();
        }
        talkModel.changeModel();
        if (notRead) {
            TalkManager.getInstance().updatePrivateTalk(talkModel);
        }
    }



    private void flushPendingItems() {
        //确保当前用户在成员和头像列表中
        try {
            JSONArray array = new JSONArray(talkModel.mMembers);
            JSONArray avatarArray = new JSONArray(talkModel.mAvatar);
            boolean containsMe = false;
            for (int i = 0; i < array.length(); i++) {
                if (array.getInt(i) == AppSettings.getUid()) {
                    containsMe = true;
                    break;
                }
            }
            if (!containsMe) {
                array.put(AppSettings.getUid());
                avatarArray.put(AppSettings.getAvatar());
            }

            talkModel.mMembers = array.toString();
            talkModel.mAvatar = avatarArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onItemsLoaded() {
        if (listener != null) {
            List<UniqueCommentItem> list = sortAndGetItems();
            listener.onItemsAdded(list);
        }
    }

    protected void saveAndNotify( WaLabChatModel model) {
        WaLabChatModel.insertFetchAndKeepTransient(model);
        if (listener != null) {

            listener.onItemAdded(model);
        }
    }

    @Override
    public void markAllRead() {
        super.markAllRead();
    }
}
