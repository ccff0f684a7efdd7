/*
 * Keeps a process-wide list of text drafts, each an UgcList holding at most one FansGroup, the
 * description text and the time of its last save, and stores that list as one JSON array string in
 * a PreferenceStore. The single instance reads the stored drafts when it is built, and it rewrites
 * the whole array after every save and every delete. currentDraftId picks which draft the next
 * saveDraft overwrites. New ids come from incrementing lastDraftId, which loading raises to the
 * largest stored id.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PreferenceStore;
import unnamed.StringUtils;

public class UgcDraftStore {
    private static UgcDraftStore instance;
    private int currentDraftId;
    private ArrayList<UgcList> drafts;
    private int lastDraftId;
    private PreferenceStore storage;

    /**
     * Builds the instance on the first call, which also loads the stored drafts; later calls
     * return the same object.
     */
    public static UgcDraftStore getInstance() {
        if (instance == null) {
            instance = new UgcDraftStore();
        }
        return instance;
    }

    private UgcDraftStore() {
        this.lastDraftId = 0;
        this.currentDraftId = 0;
        this.drafts = new ArrayList<>();
        this.storage = new PreferenceStore(WaApplication.appContext, "ugc_saver", 0, "");
        loadDrafts();
    }

    /**
     * Any value of 0 or below makes the next saveDraft create a new draft instead of overwriting
     * one.
     */
    public void resetCurrentDraftId() {
        this.currentDraftId = -1;
    }

    public void setCurrentDraftId(int draftId) {
        this.currentDraftId = draftId;
    }

    /**
     * Returns a new list sorted newest first, built by insertion. Ties go after the existing equal
     * entries, so they keep their stored order. For example, timestamps 5, 9, 7 build [5], then
     * [9,5], then [9,7,5].
     */
    public ArrayList<UgcList> getDraftsSortedByTime() {
        ArrayList<UgcList> result = new ArrayList<>();
        for (int i = 0; i < this.drafts.size(); i++) {
            UgcList draft = this.drafts.get(i);
            int index = 0;
            while (index < result.size() && result.get(index).timestamp >= draft.timestamp) {
                index++;
            }
            result.add(index, draft);
        }
        return result;
    }

    /**
     * A positive currentDraftId overwrites that draft. The constructor's 0 and
     * resetCurrentDraftId's -1 both start a new draft.
     */
    public void saveDraft(FansGroup fansGroup, String desc) {
        if (this.currentDraftId > 0) {
            saveDraftWithId(this.currentDraftId, fansGroup, desc);
        } else {
            saveDraftWithId(-1, fansGroup, desc);
        }
    }

    /**
     * Text that is blank, or that MessageUtils.hasNoText rejects, is dropped without saving. A
     * positive id that matches no draft still creates a new draft, and that draft gets the next
     * free id rather than the requested one.
     */
    public void saveDraftWithId(int id, FansGroup fansGroup, String desc) {
        if (StringUtils.isBlank(desc) || MessageUtils.hasNoText(desc)) {
            return;
        }
        ArrayList<FansGroup> groups = new ArrayList<>();
        if (fansGroup != null) {
            groups.add(fansGroup);
        }
        if (id > 0) {
            UgcList target = findDraft(id);
            if (target == null) {
                UgcList target2 = new UgcList();
                // The new draft takes the next id and becomes current, so later saves overwrite
                // it.
                this.lastDraftId++;
                target2.itemType = this.lastDraftId;
                this.drafts.add(target2);
                target = target2;
                this.currentDraftId = this.lastDraftId;
            }
            target.items = groups;
            target.title = desc;
            target.timestamp = System.currentTimeMillis();
        } else {
            this.lastDraftId++;
            UgcList target3 = new UgcList();
            target3.itemType = this.lastDraftId;
            target3.items = groups;
            target3.title = desc;
            target3.timestamp = System.currentTimeMillis();
            this.drafts.add(target3);
            this.currentDraftId = this.lastDraftId;
        }
        // Writes every draft again, not only the one that changed.
        saveDrafts();
    }

    public void deleteCurrentDraft() {
        deleteDraft(this.currentDraftId);
        this.currentDraftId = -1;
    }

    /**
     * Removes drafts whose id matches and then persists the list, even when nothing matched.
     */
    public void deleteDraft(int draftId) {
        for (int i = 0; i < this.drafts.size(); i++) {
            UgcList draft = this.drafts.get(i);
            if (draft.itemType == draftId) {
                this.drafts.remove(draft);
            }
        }
        saveDrafts();
    }

    /**
     * Linear search that returns the first draft with this id, or null if there is none.
     */
    public UgcList findDraft(int draftId) {
        for (UgcList draft : this.drafts) {
            if (draft.itemType == draftId) {
                return draft;
            }
        }
        return null;
    }

    /**
     * Any parse error ends loading silently and keeps the drafts read before it. A missing
     * "groups" key becomes an empty string. Raising lastDraftId to the largest stored id stops new
     * drafts from reusing a loaded id.
     */
    public void loadDrafts() {
        String draftText = this.storage.getString();
        try {
            JSONArray array = new JSONArray(draftText);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                int id = obj.getInt("id");
                String groupsText = obj.optString("groups");
                String desc = obj.getString("data");
                long timestamp = obj.getLong("timestamp");
                UgcList ugc = new UgcList();
                ugc.itemType = id;
                ugc.title = desc;
                ugc.timestamp = timestamp;
                ugc.fromJson(groupsText);
                this.drafts.add(ugc);
                if (id > this.lastDraftId) {
                    this.lastDraftId = id;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The keys written here are the ones loadDrafts reads. On an exception nothing is saved, so
     * the storage keeps its previous string.
     */
    private void saveDrafts() {
        try {
            JSONArray draftList = new JSONArray();
            for (UgcList draft : this.drafts) {
                JSONObject obj = new JSONObject();
                obj.put("id", draft.itemType);
                obj.put("groups", draft.toJson());
                obj.put("data", draft.title);
                obj.put("timestamp", draft.timestamp);
                draftList.put(obj);
            }
            this.storage.saveValue(draftList.toString());
        } catch (Exception ignored) {
        }
    }
}
