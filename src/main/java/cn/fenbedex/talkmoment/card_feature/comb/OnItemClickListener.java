/*
 * Notified by WaCombTitleBarContent after a tapped title has trimmed the entries behind it.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

public interface OnItemClickListener {

    /**
     * 选中一个 title
     */
    void onItemClick(CombTitleModel titleModel);
}
