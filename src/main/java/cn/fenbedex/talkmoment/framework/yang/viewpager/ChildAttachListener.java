/*
 * Callback told when a pager page attaches to or detaches from the window.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

public interface ChildAttachListener<E> {

    void onAttached(E child);

    void onDetached(E child);
}
