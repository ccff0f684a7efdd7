/*
 * Callback that receives a media event as an int type with untyped data.
 */
package cn.fenbedex.talkmoment.framework.media;

public interface MediaEventListener {

    public void onEvent(int type, Object data);
}
