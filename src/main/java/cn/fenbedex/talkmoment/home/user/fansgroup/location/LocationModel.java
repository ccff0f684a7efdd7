/*
 * A selectable place holding a name, address and id as strings, plus a selected flag that list
 * selection toggles through the Selectable methods. The setters store values as given, with no
 * checks.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import cn.fenbedex.talkmoment.framework.yang.recycleview.select.Selectable;

public class LocationModel implements Selectable {

    private String name;
    private String address;
    /**
     * When built by LocationSearchLoader, this holds the string form of a numeric id.
     */
    private String id;
    private boolean selected;

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
