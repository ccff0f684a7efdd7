/*
 * Keeps a JSON array of entries persisted as one string in a private preference store, whose name
 * is "json_array_" plus the given key and whose default is an empty array. The constructor loads
 * the stored array. Each change through add, remove or clear writes the whole array back at once,
 * while getArray hands out the live array that callers must persist with save.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import cn.fenbedex.talkmoment.WaApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayCache {

	private PreferenceStore cache;
	private JSONArray array;

	public JsonArrayCache(String key) {
		cache = new PreferenceStore(WaApplication.appContext, "json_array_" + key,
				Context.MODE_PRIVATE, "[]");
		// If the stored text does not parse, array stays null; size then reports 0.
		try {
			array = new JSONArray(cache.getString());
		} catch (JSONException e) {
		}
	}

	public void add(String json) {
		array.put(json);
		cache.saveValue(array.toString());
	}

	/**
	 * Returns the removed element, or null when no index matched. The removal is persisted in both
	 * branches.
	 */
	public Object remove(int index) {
		Object json = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			json = array.remove(index);
			save();
		} else {
			JSONArray arrayClone = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				try {
					if (index == i) {
						json = array.get(i);
						continue;
					}
					arrayClone.put(array.get(i));
				} catch (JSONException e) {
					continue;
				}
			}
			array = arrayClone;
			save();
		}
		return json;
	}

	public JSONArray getArray() {
		return array;
	}

	public void save() {
		cache.saveValue(array.toString());
	}

	public int size() {
		return array == null ? 0 : array.length();
	}

	/**
	 * Elements whose read fails are skipped, so the list can be shorter than size().
	 */
	public ArrayList toList() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < size(); i++) {
			try {
				list.add(array.get(i));
			} catch (JSONException e) {
			}
		}
		return list;
	}

	public void clear() {
		array = new JSONArray();
		save();
	}
}
