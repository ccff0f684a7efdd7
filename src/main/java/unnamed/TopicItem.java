package unnamed;

import java.util.ArrayList;

public class TopicItem {
	public long key;
	public String title;
	public String subtitle;
	public int color;
	public boolean selected;
	public ArrayList<TopicItem> children;
	public boolean childrenSelected; // flag if the children were added to the list
	public boolean collapsed; // when item is selected, flag if its children stay hidden initially
	public boolean dynamic; // when item select, flag if item remove from the list

	public TopicItem() {
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof TopicItem)) {
			return false;
		}
		TopicItem objItem = (TopicItem) obj;

		return key == objItem.key && title.equals(objItem.title);
	}

}
