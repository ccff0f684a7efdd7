/*
 * Shared state between a card list and its cards. CardListView and GroupCombinationView read its
 * flags to choose card variants and permitted actions. They call the abstract dispatchEvent with
 * numbered events, and the class also keeps a map from card data to handlers.
 */
package cn.fenbedex.talkmoment.group;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.HashMap;
import java.util.Map;

public abstract class ListBridge {
    public boolean isOwner;
    public boolean isMember;
    public boolean isVisible;
    public boolean isPinned;
    public boolean isAdmin;
    public boolean isLocked;
    public boolean isMuted;
    public boolean isHidden;
    public boolean isLoading;
    public boolean canEdit;
    public boolean canShare = false;
    public boolean canComment = false;
    public boolean canForward = false;
    public boolean canHeat = false;
    public boolean canDiss = false;
    public boolean canPick = false;
    public boolean showAuditStatus = false;
    public boolean showLikeCount = false;
    public boolean showLoadingHint = false;
    public boolean showFooter = false;
    public boolean loadOnEmpty = false;
    public boolean mNoPaddingX = false;
    public FansGroup listGroup;
    public Map<GroupCardData, ActionHandler> handlers = new HashMap<>();
    public abstract void dispatchEvent(int event, Object data);
    /**
     * Replaces any handler already stored under an equal GroupCardData key.
     */
    public void putHandler(GroupCardData card, ActionHandler handler) {
        handlers.put(card, handler);
    }
}
