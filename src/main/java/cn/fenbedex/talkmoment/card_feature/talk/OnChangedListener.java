package cn.fenbedex.talkmoment.card_feature.talk;

/**
 * Told when a talk model's fields change; WaTalkItem rebinds its row from it.
 */
public interface OnChangedListener {
	void onChanged();
}
