package cn.fenbedex.talkmoment.framework.yang.json;

import cn.fenbedex.corelib.core.INoProGuard;

import java.util.Observable;

/**
 *   Json对象的包装类.
 *   用此包装类来反射生成方便Json对象。
 *   使用方法:
 *   
 *   定义一个子类，然后
 *   字段上用JsonField声明Json的key，json类型需要和字段数据类型匹配
 *   通过JsonHelper来进行to,fromJson操作
 *
 *   支持的类型：
 *   String，int，boolean，long，double，float，
 *   WaJSONModel的直接子类
 *   JSONObject(org.json.JSONObject)
 *   JSONArray(org.json.JSONArray)
 *   
 *   SuperClass支持。
 */
public class WaJSONModel extends Observable implements INoProGuard {
    @Override
    public String toString() {
        return JsonHelper.toJson(this);
    }
}
