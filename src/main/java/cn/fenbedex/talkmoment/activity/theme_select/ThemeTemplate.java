/*
 * Holds one selectable theme template, filled from JSON by key annotations: id, name, cover image
 * and description, plus a local selected flag. The id doubles as the sort value, and getTime
 * always returns 0.
 */
package cn.fenbedex.talkmoment.activity.theme_select;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.Selectable;

import unnamed.SortableItem;

public class ThemeTemplate implements Selectable, SortableItem {

    @JsonField(key = "id")
    public long id;

    @JsonField(key = "name")
    public String name;

    @JsonField(key = "cover_img")
    public String coverImage;

    @JsonField(key = "descr")
    public String description;

    /**
     * Not read from JSON; the selection list sets it through setSelected.
     */
    public boolean selected;

    @Override
    public long getSortValue() {
        return id;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public long getTime() {
        return 0;
    }
}
