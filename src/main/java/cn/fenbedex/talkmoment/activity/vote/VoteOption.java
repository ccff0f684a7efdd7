/*
 * Row model for a selection list: an id, display text, a view type that defaults to 2, and a
 * selected flag read and written through Selectable.
 */
package cn.fenbedex.talkmoment.activity.vote;

import cn.fenbedex.talkmoment.framework.yang.recycleview.select.Selectable;

public class VoteOption implements Selectable {
    public int optionId;
    public int viewType = 2;
    public String text;

    private boolean selected;


    @Override
    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }
}
