package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * JSON-mapped counters for a shared item: it binds the id, like, dislike, forwarding and reply
 * counts and an accepted flag to keys of the same names, and has no behavior of its own.
 */
public class WaShareHistoryNumModel extends WaJSONModel {
    @JsonField(key = "id")
    public long id;
    @JsonField(key = "weibo_likes")
    public int weibo_likes;
    @JsonField(key = "weibo_forwardings")
    public int weibo_forwardings;
    @JsonField(key = "dislikes")
    public int dislikes;
    @JsonField(key = "likes")
    public int likes;
    @JsonField(key = "weibo_replies")
    public int weibo_replies;
    @JsonField(key = "weibo_accepted")
    public boolean weibo_accepted;
}
