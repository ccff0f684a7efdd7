/*
 * Splits a user's groups into hosted, topped, audited and joined sections and flattens them into
 * one list with a title row before each non-empty section. Each setter replaces its section: empty
 * input clears it, and otherwise the new groups are merged into the existing FansGroup objects, so
 * views bound to those objects stay valid. The merge removes groups that are gone, refreshes
 * matches through copyFrom, and reorders or inserts so the section ends in the new order.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import java.util.ArrayList;
import java.util.Iterator;

public class FansGroupSections {
    /**
     * Chooses between the own-user and other-user wording for the hosted section title.
     */
    private boolean isSelf;

    private FansGroup myGroupsHeader;
    private FansGroup specialGroupsHeader;
    private FansGroup managedGroupsHeader;
    private FansGroup allGroupsHeader;

    /**
     * Non-null from construction on. The setters change these lists in place and never swap them
     * for new ones.
     */
    public ArrayList<FansGroup> hostedGroups;
    public ArrayList<FansGroup> toppedGroups;      // 特别关注的圈子
    public ArrayList<FansGroup> auditedGroups;    // 我管理的圈子
    public ArrayList<FansGroup> joinedGroups;

    /**
     * Server total for the joined section, shown in its title in place of the loaded count, which
     * may be just the first page.
     */
    public int joinedCount;

    public FansGroupSections(boolean isSelf) {
        this.isSelf = isSelf;
        myGroupsHeader = new FansGroup();
        myGroupsHeader.isHeader = true;
        myGroupsHeader.title = this.isSelf? "我的圈子" : "TA的圈子";

        specialGroupsHeader = new FansGroup();
        specialGroupsHeader.isHeader = true;
        specialGroupsHeader.title = "特别关注的圈子";

        managedGroupsHeader = new FansGroup();
        managedGroupsHeader.isHeader = true;
        managedGroupsHeader.title = "我管理的圈子";

        allGroupsHeader = new FansGroup();
        allGroupsHeader.isHeader = true;
        allGroupsHeader.title = "全部圈子";

        hostedGroups = new ArrayList<>();
        toppedGroups = new ArrayList<>();
        auditedGroups = new ArrayList<>();
        joinedGroups = new ArrayList<>();
    }

    public void setHostedGroups(ArrayList<FansGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            hostedGroups.clear();
            return;
        }
        if(hostedGroups.isEmpty()){
            hostedGroups.addAll(groups);
        }else{
            mergeGroups(groups,hostedGroups);
        }
    }

    public void setToppedGroups(ArrayList<FansGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            toppedGroups.clear();
            return;
        }
        if(toppedGroups.isEmpty()){
            toppedGroups.addAll(groups);
        }else{
            mergeGroups(groups,toppedGroups);
        }
    }

    public void setAuditedGroups(ArrayList<FansGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            auditedGroups.clear();
            return;
        }
        if(auditedGroups.isEmpty()){
            auditedGroups.addAll(groups);
        }else{
            mergeGroups(groups,auditedGroups);
        }
    }

    public void setJoinedGroups(ArrayList<FansGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            joinedGroups.clear();
            return;
        }
        if(joinedGroups.isEmpty()){
            joinedGroups.addAll(groups);
        }else{
            mergeGroups(groups,joinedGroups);
        }
    }

    /**
     * The header objects are reused, so each call rewrites their titles with current counts, for
     * example "全部圈子（35）" when joinedCount is 35 even if only 10 groups are loaded. Sections always
     * come in the order hosted, topped, audited, joined.
     */
    public ArrayList<FansGroup> buildDisplayList() {
        ArrayList<FansGroup> result = new ArrayList<>();

        if (!hostedGroups.isEmpty()) {
            myGroupsHeader.title = (isSelf? "我的圈子" : "TA的圈子") + "（"+hostedGroups.size()+"）";
            result.add(myGroupsHeader);
            result.addAll(hostedGroups);
        }

        if (!toppedGroups.isEmpty()) {
            specialGroupsHeader.title = "特别关注的圈子（"+toppedGroups.size()+"）";
            result.add(specialGroupsHeader);
            result.addAll(toppedGroups);
        }

        if (!auditedGroups.isEmpty()) {
            managedGroupsHeader.title = "我管理的圈子（"+auditedGroups.size()+"）";
            result.add(managedGroupsHeader);
            result.addAll(auditedGroups);
        }

        if (!joinedGroups.isEmpty()) {
            allGroupsHeader.title = "全部圈子（"+joinedCount+"）";
            result.add(allGroupsHeader);
            result.addAll(joinedGroups);
        }

        return result;
    }

    /**
     * Keeps only groups whose groupId also appears in the new list, and refreshes each one it
     * keeps through updateMatchingGroup.
     */
    private void removeMissingGroups(ArrayList<FansGroup> newGroups, ArrayList<FansGroup> existing) {
        Iterator<FansGroup> it = existing.iterator();
        while (it.hasNext()) {
            FansGroup old = it.next();
            if (!updateMatchingGroup(newGroups, old)) {
                it.remove();
            }
        }
    }

    private boolean updateMatchingGroup(ArrayList<FansGroup> newGroups, FansGroup target) {
        for (FansGroup newGroup : newGroups) {
            if (newGroup.groupId.equals(target.groupId)) {
                target.copyFrom(newGroup);
                return true;
            }
        }
        return false;
    }

    /**
     * For example, existing [A, B, C] merged with new [C, A, D]: B is removed, giving [A, C]. C
     * moves to index 0, giving [C, A]. A already sits at index 1 and is refreshed. D is inserted
     * at index 2, giving [C, A, D].
     */
    private void mergeGroups(ArrayList<FansGroup> newGroups, ArrayList<FansGroup> existing) {
        removeMissingGroups(newGroups, existing);
        if (existing.isEmpty()) {
            existing.addAll(newGroups);
            return;
        }

        for (int i = 0; i < newGroups.size(); i++) {
            FansGroup newGroup = newGroups.get(i);
            int index = indexOfGroup(newGroup, existing);
            if (index == -1) {
                existing.add(i, newGroup);
            } else if (index == i) {
                existing.get(i).copyFrom(newGroup);
            } else {
                FansGroup oldGroup = existing.remove(index);
                oldGroup.copyFrom(newGroup);
                // When i is past the last index after the removal, the group is appended instead
                // of inserted.
                if (existing.size() - 1 < i) {
                    existing.add(oldGroup);
                } else {
                    existing.add(i, oldGroup);
                }
            }
        }
    }

    /**
     * Linear match on groupId. Returns -1 when absent.
     */
    private int indexOfGroup(FansGroup target, ArrayList<FansGroup> groups) {
        for(int i = 0; i < groups.size(); i++){
            if(groups.get(i).groupId.equals(target.groupId)) return i;
        }
        return -1;
    }
}
