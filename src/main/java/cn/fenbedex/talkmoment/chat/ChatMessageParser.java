/*
 * Base for parsers that turn one raw message string into a ChatPayload tagged with the parser's
 * type; subclasses may override normalize, parseDataModel and summarize and must implement
 * accepts.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.data.ChatCardModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息解析器的基类
 */
public abstract class ChatMessageParser {
    String type;
    Object cachedModel;

    public ChatMessageParser(String type) {
        this.type = type;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 子类需要实现的功能
    ////////////////////////////////////////////////////////////////////////////////

    /** 拆解 payload 中的 Model 数据 */
    protected Object parseDataModel(String model) {
        // A non-null cachedModel short-circuits parsing; otherwise the string is parsed as JSON
        // into a ChatCardModel, and invalid JSON gives null.
        if (cachedModel != null) { return cachedModel; }

        try {
            JSONObject json = new JSONObject(model);
            return new ChatCardModel(json);
        } catch (JSONException e) {

        }

        return null;
    }

    /** 格式化原始数据 */
    protected String normalize(String model) {
        return model;
    }

    /** 对数据进行摘要 */
    protected String summarize(ChatPayload payload) {
        return null;
    }

    abstract boolean accepts(String model);

    ////////////////////////////////////////////////////////////////////////////////
    // 公共方法
    ////////////////////////////////////////////////////////////////////////////////

    public ChatPayload createPayload(String model) {
        ChatPayload payload = new ChatPayload();
        payload.type = type;

        payload.text = normalize(model);
        // Parses the raw string, not the normalized text; text and data are both set before
        // summarize runs, so subclasses can read them there.
        payload.data = parseDataModel(model);
        /** 根据子类实现的摘要方式来获取摘要数据 */
        payload.summary = summarize(payload);

        payload.time = System.currentTimeMillis();

        return payload;
    }
}
