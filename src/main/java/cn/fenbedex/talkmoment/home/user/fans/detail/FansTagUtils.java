/*
 * Static helpers for the fan-group detail screens. They match an entry against lists held in a
 * group's JSON data, strip suffixes from group names, and look up a WeChat account link by
 * scraping a Sogou search result page. List entries may be plain strings or JSON objects. Each
 * isSame* check uses isJson, extractName or extractUrl to fall back from JSON fields to trimmed
 * text. Each indexOf* walks one named array and returns the first matching index, or -1.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import unnamed.ApiClient;

public class FansTagUtils {
    public static void fetchWeixinLink(String name, ArgErrorCallback<String> callback) {
        ApiClient.get("https://weixin.sogou.com/weixinwap?query=" + URLEncoder.encode(name) + "&type=1&ie=utf8&_sug_=y&_sug_type_=&s_from=input", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception ex, String s) {
                int begin = s.indexOf("<!--red_beg-->" + name);
                // A marker at offset 0, like no marker at all, is reported as not found.
                if (begin > 0) {
                    String cut = s.substring(0, begin);
                    int aBegin = cut.lastIndexOf("<a");
                    cut = cut.substring(aBegin);
                    int httpBegin = cut.indexOf("http");
                    cut = cut.substring(httpBegin);
                    int httpEnd = cut.indexOf("\"");
                    cut = cut.substring(0, httpEnd);
                    // find link target
                    cut = cut.replaceAll("&amp;", "&");
                    cn.fenbedex.corelib.core.Logger2.log("dev: link:" + cut);
                    // Both outcomes go through onError. A null second argument means no link was
                    // found.
                    callback.onError(null, cut);
                } else {
                    callback.onError(null, null);
                }
            }
        });
    }

    public static String stripCircleSuffix(FansGroup group) {
        String result = group.name;
        // Strips at most one suffix, checked in this order. 的饭圈 also ends in 圈, so testing 圈 first
        // would leave X的饭. For example, X的圈子 → X, X的饭圈 → X, X圈 → X, X圈圈 → X圈.
        if (result.endsWith("的圈子")) {
            result = result.substring(0, result.length() - 3);
        } else if (result.endsWith("的饭圈")) {
            result = result.substring(0, result.length() - 3);
        } else if (result.endsWith("圈")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String extractName(String entry) {
        // entry may be <String> or <Json>
        try {
            // {"name":"A"} gives A, and plain text " A " gives A. A JSON object without a name
            // gives an empty string, because optString defaults to "".
            JSONObject json = new JSONObject(entry);
            return json.optString("name");
        } catch (Exception ex) {
            return entry.trim();
        }
    }

    public static String extractUrl(String entry) {
        // entry may be <String> or <Json>
        try {
            JSONObject json = new JSONObject(entry);
            return json.optString("url");
        } catch (Exception ex) {
            return entry.trim();
        }
    }

    public static int indexOfWeibo(JSONObject obj, String weibo) {
        // Compares names only, after extracting from both sides. A JSON entry and a plain string
        // with the same name therefore match.
        String name = FansTagUtils.extractName(weibo);
        JSONArray weiboList = obj.optJSONArray("weiboU");
        for (int i = 0; i < weiboList.length(); ++i) {
            if (name.equals(extractName(weiboList.optString(i)))) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfXinbang(JSONObject obj, String weibo) {
        JSONArray xinbangList = obj.optJSONArray("xinbang");
        for (int i = 0; i < xinbangList.length(); ++i) {
            if (isSameWeibo(xinbangList.optString(i), weibo)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSameWeibo(String w1, String w2) {
        // Two JSON entries must agree on both name and wxid. If either side is plain text, only
        // names are compared. For example, {name:A,wxid:1} vs {name:A,wxid:2} differ, but
        // {name:A,wxid:1} vs A match.
        if (FansTagUtils.isJson(w1) && FansTagUtils.isJson(w2)) {
            boolean result = false;
            try {
                JSONObject json1 = new JSONObject(w1);
                JSONObject json2 = new JSONObject(w2);
                String name1 = json1.optString("name");
                String name2 = json2.optString("name");
                String wxid1 = json1.optString("wxid");
                String wxid2 = json2.optString("wxid");
                result = name1.equals(name2) && wxid1.equals(wxid2);
                return result;
            } catch (Exception ex) {
                return false;
            }
        } else {
            return FansTagUtils.extractName(w1).equals(FansTagUtils.extractName(w2));
        }
    }

    public static int indexOfTieba(JSONObject obj, String tieba) {
        JSONArray list = obj.optJSONArray("tieba");
        for (int i = 0; i < list.length(); ++i) {
            if (isSameTieba(list.optString(i), tieba)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSameTieba(String w1, String w2) {
        if (FansTagUtils.isJson(w1) && FansTagUtils.isJson(w2)) {
            try {
                JSONObject json1 = new JSONObject(w1);
                JSONObject json2 = new JSONObject(w2);
                String name1 = json1.optString("name");
                String name2 = json2.optString("name");
                return name1.equals(name2);
            } catch (Exception ex) {
                return false;
            }
        } else {
            return FansTagUtils.extractName(w1).equals(FansTagUtils.extractName(w2));
        }
    }

    public static int indexOfPaopao(JSONObject obj, String paopao) {
        JSONArray list = obj.optJSONArray("paopao");
        for (int i = 0; i < list.length(); ++i) {
            if (isSamePaopao(list.optString(i), paopao)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSamePaopao(String w1, String w2) {
        // Paopao entries compare by url. Plain text is treated as the url itself.
        if (FansTagUtils.isJson(w1) && FansTagUtils.isJson(w2)) {
            try {
                JSONObject json1 = new JSONObject(w1);
                JSONObject json2 = new JSONObject(w2);
                String url1 = json1.optString("url");
                String url2 = json2.optString("url");
                return url1.equals(url2);
            } catch (Exception ex) {
                return false;
            }
        } else {
            return FansTagUtils.extractUrl(w1).equals(FansTagUtils.extractUrl(w2));
        }
    }

    public static int indexOfBuluo(JSONObject obj, String buluo) {
        JSONArray list = obj.optJSONArray("buluo");
        for (int i = 0; i < list.length(); ++i) {
            if (isSameBuluo(list.optString(i), buluo)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSameBuluo(String b1, String b2) {
        // Exact string equality, with no JSON field handling.
        return b1.equals(b2);
    }

    public static int indexOfBilibili(JSONObject obj, String bilibili) {
        JSONArray tagArray = obj.optJSONArray("bilibiliT");
        for (int i = 0; i < tagArray.length(); ++i) {
            // Whole-string comparison, so a JSON entry matches only an identical serialization.
            if (tagArray.optString(i).equals(bilibili)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only a JSON object counts. A JSON array or plain text returns false.
     */
    public static boolean isJson(String str) {
        try {
            JSONObject json = new JSONObject(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
