/*
 * Parses a JSON description of a list of images and keeps each image as a Map with keys such as
 * src, thumb, width, height, text and native_src. The constructor parses the JSON once, which sets
 * id and a default text, and records the parsed count. append, addSrc and addNativeSrc change
 * items afterwards but leave getCount and getTotal as they were. Getters go through getField,
 * which returns null for missing data or an index past the end, and src and thumb URLs pass
 * through resolveUrl. toString writes items back in the "result" form that the constructor
 * accepts, and split uses this to build one model per image.
 */
package cn.fenbedex.talkmoment.chat.data;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.GroupSettings;

public class ChatImageListModel {

     /**
      * Null when the JSON was blank or failed to parse; otherwise holds the parsed items, never
      * null entries.
      */
     public ArrayList<Map> items;
     private int initialCount = 0;
     /**
      * After construction this always equals initialCount, because the constructor overwrites
      * whatever parseJson read from the "total" key.
      */
     private int total = 0;

     /**
      * 999 is the fallback used here, in parseJson and in split when no "id" is present.
      */
     public int id = 999;
     private String text;
     public String rawJson;
     public long lastUpdate;
     /**
      * Also copied into each parsed item's "small" entry; changing it later through setUseSmall
      * affects resolveUrl but not those stored entries, which isSmall reads.
      */
     private boolean useSmall = false;

     public RecommendCard recommend;
     private ResultCallback callback;

     public ChatImageListModel(String json) {
          // Must run before parseJson, since parseItem records useSmall into every item it builds.
          if (GroupSettings.getInstance().isFlux()) {
               this.useSmall = true;
          }
          this.rawJson = json;
          // parseJson also sets total, id and text as side effects, even on a parse that later
          // fails and returns null.
          items = parseJson(json);
          if (items != null) {
               initialCount = items.size();
          } else {
               initialCount = 0;
          }
          total = initialCount;
     }

     public void append(final ChatImageListModel o) {
          if (items == null) {
               items = new ArrayList<>();
          }
          // o.items must not be null, or addAll throws; initialCount and total are not updated.
          items.addAll(o.items);
     }

     public void addNativeSrc(String src) {
          if (items == null) {
               items = new ArrayList<>();
          }
          Map item = new HashMap();
          if (items.size() > 0) {
               // Taking item 0 out and putting it back keeps its other keys. Example: [{src:a}]
               // becomes [{src:a, native_src:x}], and an empty list becomes [{native_src:x}].
               item = items.remove(0);
          }
          item.put("native_src", src);
          items.add(0, item);
     }

     public void addSrc(String src) {
          if (items == null) {
               items = new ArrayList<>();
          }

          Map item = new HashMap();
          if (items.size() > 0) {
               // Same replace-in-place step as addNativeSrc, writing "src" into the first item or
               // into a new one.
               item = items.remove(0);
          }
          item.put("src", src);
          items.add(0, item);
     }

     public String getSrc(int index) {
          // Exceptions are swallowed here, for example a negative index that makes items.get
          // throw, and come back as null; the two-argument overload and getThumb do not catch.
          try {
               return getSrc(index, false);
          } catch (Exception e) {
          }
          return null;
     }

     public String getSrc(int index, boolean quiet) {
          String src = (String) getField(index, "src");
          return resolveUrl(src, quiet);
     }

     public String getThumb(int index) {
          return getThumb(index, false);
     }

     public String getThumb(int index, boolean quiet) {
          String thumb = (String) getField(index, "thumb");
          return resolveUrl(thumb, quiet);
     }

     private String resolveUrl(final String src, boolean quiet) {
          String src_ = src;
          // quiet skips the suffix and returns the stored value; null or empty values are also
          // returned unchanged.
          if (quiet || StringUtils.isEmpty(src_)) {
               return src_;
          }
          if (useSmall) {
               // Example with useSmall on: a URL containing this host string, ending in "/a.jpg",
               // comes back ending in "/a.jpg_small"; the suffix goes after any file extension.
               if (src_.contains("media.example")) {
                    src_ += "_small";
               }
          }
          return src_;
     }

     public void setUseSmall(boolean useSmall) {
          this.useSmall = useSmall;
     }

     public int getHeight(int index) {
          // Items that have only native_src carry no width or height, so they report 0 here and in
          // getWidth.
          return getField(index, "height") == null ? 0 : (Integer) getField(index, "height");
     }

     public int getWidth(int index) {
          return getField(index, "width") == null ? 0 : (Integer) getField(index, "width");
     }

     /**
      * 返回指定位置的文本描述, 如果指定位置没有描述文本，则返回文本描述的默认值
      */
     public String getTextAt(int index) {
          String text = (String) getField(index, "text");
          // parseItem stores optString("text"), which is "" when the key is missing, so both a
          // missing and an empty per-item text fall back to the model-wide text.
          if (TextUtils2.isEmpty(text)) {
               text = this.text;
          }
          return text;
     }

     public String getFirstNativeSrc() {
          return (String) getField(0, "native_src");
     }

     public String getFirstSrc() {
          return (String) getField(0, "src");
     }

     public String getText() {
          return text;
     }

     public void setText(final String s) {
          this.text = s;
     }

     public Map getItem(int index) {
          // Unlike getField, this checks for a negative index and returns null instead of
          // throwing.
          if (index < 0 || items == null) return null;
          if (index >= items.size()) return null;
          if (items.isEmpty()) return null;
          return items.get(index);
     }

     public int getCount() {
          // This is the number parsed by the constructor, not items.size(), so appended or added
          // items are not counted.
          return initialCount;
     }

     public int getTotal() {
          return total;
     }

     /**
      * A negative index is not checked here and makes items.get throw an
      * IndexOutOfBoundsException.
      */
     private Object getField(int index, String field) {
          if (items == null) {
               return null;
          }
          if (items.isEmpty()) {
               return null;
          }
          if (index >= items.size()) {
               return null;
          }
          return items.get(index).get(field);
     }

     private ArrayList<Map> parseJson(String json) {
          // Blank input gives null, so the constructor sets both counts to 0.
          if (json == null || json.trim().isEmpty()) {
               return null;
          }
          ArrayList<Map> result = new ArrayList<>();
          try {
               JSONObject j = new JSONObject(json);

               if (j.has("total")) {
                    total = j.getInt("total");
               }

               this.id = j.optInt("id", 999);

               // optString returns "" when "text" is missing, so text is never null after a
               // successful parse up to this point.
               text = j.optString("text");

               JSONArray items = null;
               // Two shapes are accepted: an object holding a "result" array, or a single image
               // object that becomes the only entry when its own "src" is present and non-empty.
               if (j.optJSONArray("result") != null) {
                    items = j.getJSONArray("result");
               } else {
                    items = new JSONArray();
                    JSONObject cover = j.optJSONObject("cover_img");

                    String src = j.optString("src", null);
                    if (!StringUtils.isEmpty(src)) {
                         items.put(j);
                    }
               }

               for (int i = 0; i < items.length(); i++) {
                    // A non-object element makes getJSONObject throw, which ends the whole parse
                    // with null; elements that parseItem rejects are only skipped.
                    Map item = parseItem(items.getJSONObject(i));
                    if (item != null) {
                         result.add(item);
                    }
               }


          } catch (JSONException e) {
               e.printStackTrace();
               return null;
          }
          return result;
     }

     /**
      * Returns a full map when src is non-blank, a map holding only native_src when only that is
      * non-blank, and null otherwise or on a JSON error.
      */
     private Map parseItem(JSONObject item) {
          try {
               Map result = new HashMap();

               if (item.has("src") && item.getString("src").trim().length() > 0) {
                    result.put("height", item.optInt("height", 0));
                    result.put("width", item.optInt("width", 0));
                    result.put("src", item.getString("src"));
                    result.put("thumb", item.optString("thumb"));
                    result.put("fmt", item.optString("fmt"));
                    result.put("text", item.optString("text"));
                    result.put("native_src", item.optString("native_src"));
                    result.put("small", useSmall);
                    return result;
               }

               if (item.has("native_src") && item.getString("native_src").trim().length() > 0) {
                    result.put("native_src", item.optString("native_src"));
                    return result;
               }
          } catch (JSONException e) {
               e.printStackTrace();
          }
          return null;
     }

     public String getRawJson() {
          return rawJson;
     }

     /**
      * Returns a new JSON string and leaves this model unchanged; the size goes into the first
      * "result" entry, else the top-level object when it has "src", else "cover_img".
      */
     public String withSize(int w, int h) {
          if (rawJson == null || rawJson.trim().isEmpty()) {
               return null;
          }
          JSONObject j = null;
          try {
               j = new JSONObject(rawJson);
               if (j.optJSONArray("result") != null) {
                    JSONArray items = j.getJSONArray("result");
                    if (items != null && items.length() > 0) {
                         items.getJSONObject(0).put("width", w);
                         items.getJSONObject(0).put("height", h);
                         return j.toString();
                    } else {
                         return null;
                    }
               } else if (j.optString("src", null) != null) {
                    j.put("width", w);
                    j.put("height", h);
                    return j.toString();
               } else {
                    // A missing cover_img makes getJSONObject throw, and the catch below turns
                    // that into null.
                    JSONObject cover = j.getJSONObject("cover_img");
                    if (cover != null) {
                         cover.put("width", w);
                         cover.put("height", h);
                         return j.toString();
                    } else {
                         return null;
                    }
               }

          } catch (JSONException e) {
               e.printStackTrace();
          }
          return null;
     }

     @Override
     public String toString() {
          // Values missing from an item map are null, and org.json's put with a null value removes
          // the key, so such keys are left out; "fmt" and "small" are never written.
          JSONObject j = new JSONObject();
          try {
               j.put("id", id);
               j.put("text", text);
               JSONArray result = new JSONArray();
               if (items != null) {
                    // When items is null no "total" key is written and "result" is an empty array.
                    j.put("total", items.size());
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                         Map image = (Map) it.next();

                         JSONObject o = new JSONObject();
                         o.put("src", image.get("src"));
                         o.put("width", image.get("width"));
                         o.put("height", image.get("height"));
                         o.put("thumb", image.get("thumb"));
                         String text = (String) image.get("text");
                         text = StringUtils.isEmpty(text) ? this.text : text;
                         o.put("text", text);
                         o.put("native_src", image.get("native_src"));

                         result.put(o);
                    }
               }
               j.put("result", result);
          } catch (JSONException e) {
               e.printStackTrace();
          }
          return j.toString();
     }

     public boolean isSmall(int index) {
          Map item = getItem(index);
          if (item == null) return false;
          // Reads the flag stored at parse time, not the current useSmall.
          return Boolean.TRUE.equals(item.get("small"));
     }

     public void setCallback(ResultCallback callback) {
          this.callback = callback;
     }

     public void notifyIndex(int index) {
          if (callback == null) {
               return;
          }
          // The index is passed through as is; with no callback set the call does nothing.
          callback.onResult(index);
     }

     public List<ChatImageListModel> split() {
          try {
               List<ChatImageListModel> result = new ArrayList<>();
               // Round-trips through toString, so every part carries the same id and text.
               // Example: three images give three models, each with count 1.
               JSONObject j = new JSONObject(this.toString());
               JSONArray items = j.optJSONArray("result");
               if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                         JSONObject j2 = new JSONObject();
                         j2.put("total", 1);
                         j2.put("id", j.optInt("id", 999));
                         j2.put("text", j.optString("text"));
                         JSONArray items2 = new JSONArray();
                         items2.put(items.opt(i));
                         j2.put("result", items2);
                         result.add(new ChatImageListModel(j2.toString()));
                    }
               } else {
                    // With no images the list holds this same instance rather than a copy; a JSON
                    // error returns null instead of a list.
                    result.add(this);
               }
               return result;
          } catch (JSONException e) {
               e.printStackTrace();
          }
          return null;
     }
}
