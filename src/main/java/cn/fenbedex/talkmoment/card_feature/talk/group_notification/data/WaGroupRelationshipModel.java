package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import unnamed.SortableItem;

/**
 * 移动上级/归入下级提醒
 */
public class WaGroupRelationshipModel extends WaJSONModel implements ListItemSummaryProvider, SortableItem {

    public WaUserInfoModel getmSourceUser() {
        return mSourceUser;
    }

    public void setmSourceUser(WaUserInfoModel mSourceUser) {
        this.mSourceUser = mSourceUser;
    }

    public FansGroup getmParentGroup() {
        return mParentGroup;
    }

    public void setmParentGroup(FansGroup mParentGroup) {
        this.mParentGroup = mParentGroup;
    }

    public FansGroup getmChildGroup() {
        return mChildGroup;
    }

    public void setmChildGroup(FansGroup mChildGroup) {
        this.mChildGroup = mChildGroup;
    }

    public long getmCreatedAt() {
        return mCreatedAt;
    }

    public void setmCreatedAt(long mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public String getmRelationType() {
        return mRelationType;
    }

    public void setmRelationType(String mRelationType) {
        this.mRelationType = mRelationType;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    @JsonField(key = "source_user")
    private WaUserInfoModel mSourceUser;    // 操作发起用户信息

    /**
     * The parent and child groups have no JsonField. They must be set through the setters before
     * getSummary or getListItemSummary, which dereference both.
     */
    private FansGroup mParentGroup;

    private FansGroup mChildGroup;

    @JsonField(key = "created_at")
    private long mCreatedAt;

    @JsonField(key = "relation_type")
    private String mRelationType;

    @JsonField(key = "status")
    private int mStatus;

    /**
     * getTime and getSortValue both return created_at, so ordering follows creation time.
     */
    @Override
    public long getTime() {
        return mCreatedAt;
    }

    @Override
    public long getSortValue() {
        return mCreatedAt;
    }

    /**
     * "parent" reads as the parent group asking to take in the child. Any other value, null
     * included, reads as the child asking to join the parent.
     */
    public String getSummary() {
        if ("parent".equals(mRelationType)) {
            return "「" + mParentGroup.name + "」申请收编你管理的「" + mChildGroup.name + "」";
        } else {
            return "「" + mChildGroup.name + "」申请成为你管理的「" + mParentGroup.name + "」的子圈";
        }
    }

    /**
     * Same text as getSummary.
     */
    @Override
    public String getListItemSummary() {
        if ("parent".equals(mRelationType)) {
            return "「" + mParentGroup.name + "」申请收编你管理的「" + mChildGroup.name + "」";
        } else {
            return "「" + mChildGroup.name + "」申请成为你管理的「" + mParentGroup.name + "」的子圈";
        }
    }
}
