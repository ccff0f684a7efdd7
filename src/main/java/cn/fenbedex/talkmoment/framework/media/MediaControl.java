/*
 * Declares the play and stop pair that a controllable media item exposes.
 */
package cn.fenbedex.talkmoment.framework.media;

public interface MediaControl {


    public void play();

    public void stop();
}
