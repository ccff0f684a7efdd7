/*
 * Provides format.js as a local file path and keeps paths in an in-memory map, so repeat requests
 * answer at once without a download. On a miss it asks ResourceDownloader to fetch the script into
 * the asset base directory and records the path it reports. reset empties the map, and one shared
 * instance comes from getInstance.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;

public class ScriptCache {

  private HashMap<String, String> cache = new HashMap<>();

  /**
   * The instance is created on the first getInstance call, and JVM class initialisation makes that
   * creation happen once.
   */
  private static final class SingletonHolder {
    static final ScriptCache INSTANCE = new ScriptCache();
  }

  public static ScriptCache getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public void loadFormatScript(final ResultCallback<String> callback) {
    final String cache = this.cache.get("format.js");
    // On a hit the callback runs synchronously on the calling thread, before this method returns.
    if (cache != null) {
      callback.onResult(cache);
      return;
    }

    final String name = "format.js";
    final ResourceDownloader.DownloadCallback downloadCallback = new ResourceDownloader.DownloadCallback() {
      @Override public boolean handleResult(String path, boolean isCache) {
        // An empty path reports failure with false and leaves the callback uncalled. A path
        // flagged as cached is passed on but not stored in the map.
        if (StringUtils.isEmpty(path)) {
          return false;
        }
        if (!isCache) {
          ScriptCache.this.cache.put(name, path);
        }
        callback.onResult(path);
        return true;
      }
    };

    fetchScript(name, downloadCallback);
  }

  public void fetchScript(String fileName, ResourceDownloader.DownloadCallback callback) {
    // The request body is a JSON object naming the file, and the download target is the base
    // directory joined with that file name.
    JSONObject jsonObjects = new JSONObject();
    try {
      jsonObjects.put("file", fileName);

      new ResourceDownloader("https://service.app.example/script/latest/fetch", AssetReader.getBaseDir() + File.separator + fileName, fileName)
          .download(callback, jsonObjects.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void reset() {
    getInstance().clear();
  }

  private void clear() {
    cache.clear();
  }
}
