package cn.fenbedex.talkmoment.framework.media;

public interface MediaPlayerListener extends MediaControl
{
}
