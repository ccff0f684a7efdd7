/*
 * Callback that receives a Selectable model and the selection state it is being switched to.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

public interface SelectChangedListener<M extends Selectable> {
    void onSelectChanged(M item, boolean isSelected);
}
