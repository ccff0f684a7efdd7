package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

/**
 * Text for a notification list item. Implementations may return null.
 */
public interface ListItemSummaryProvider {

    String getListItemSummary();

}
