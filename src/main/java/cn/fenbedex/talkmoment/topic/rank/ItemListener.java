/*
 * Callback interface whose one method receives a group rank item view.
 */
package cn.fenbedex.talkmoment.topic.rank;

/**
 * item listener
 */

public interface ItemListener {
  void onItemBound(WaGroupRankItemView itemView);
}
