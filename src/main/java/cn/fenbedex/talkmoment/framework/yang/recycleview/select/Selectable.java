/*
 * Contract for models that carry a mutable selected flag, which the selection views read and
 * write.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

public interface Selectable {

    void setSelected(boolean isSelected);

    boolean isSelected();

}
