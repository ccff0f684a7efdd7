package cn.fenbedex.talkmoment.card_feature.talk;

import java.util.ArrayList;

/**
 * Model list changes. TalkCardView applies each one through TalkUiManager.
 */
public interface TalkModelListener {
	void onModelsReplaced(ArrayList<WaTalkModel> models);
	void onModelAdded(WaTalkModel model);
	void onModelRemoved(WaTalkModel model);
}
