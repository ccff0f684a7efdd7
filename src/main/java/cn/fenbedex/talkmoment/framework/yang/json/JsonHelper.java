/*
 * Maps between org.json objects and plain objects through fields marked with JsonField. toJson
 * writes the marked fields of an object's runtime class into a JSON string. fromJson parses a
 * string and hands it to fromJsonObject. fromJsonObject builds an instance through a no-argument
 * or member-class constructor, gathers the fields of the class and its superclasses (cached by
 * class name), and asks readValue for each marked field. readValue picks a conversion by the
 * field's declared type, falls back to the field's current value, and recurses into fromJsonObject
 * for fields whose type directly extends WaJSONModel.
 */
package cn.fenbedex.talkmoment.framework.yang.json;

import unnamed.StringUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import cn.fenbedex.corelib.core.Logger2;

public class JsonHelper {

    // 按类名缓存该类及其父类声明的所有Field
    private static HashMap<String, Field[]> fieldCache = new HashMap<>();

    public static boolean isEmpty(JSONObject json) {
        // True for null or for an object with no keys.
        return json == null || json.keys() == null || !json.keys().hasNext();
    }

    public static <T> String toJson(T src) {

        // Only fields declared on the runtime class itself are read here, while fromJsonObject
        // also walks the superclasses.
        Field[] fs = src.getClass().getDeclaredFields();
        JSONObject result = new JSONObject();

        for (Field f : fs) {
            JsonField annotation = f.getAnnotation(JsonField.class);
            if (annotation != null) {
                f.setAccessible(true);
                Object object;
                try {
                    object = f.get(src);
                    // Values are put as they are; org.json drops the key when the value is null,
                    // so null fields are absent from the output.
                    result.put(annotation.key(), object);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return result.toString();
    }

    public static <T> T fromJson(Class<T> cls, String json) {

        // A null or empty string returns null without parsing.
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        try {
            // An empty object such as {} also returns null, whereas fromJsonObject would return a
            // default instance for empty data.
            if (new JSONObject(json).length() == 0) {
                return null;
            }

            JSONObject data = new JSONObject(json);
            return fromJsonObject(cls, data);

        } catch (JSONException e) {
        }
        // Malformed JSON is swallowed and also ends here.
        return null;
    }

    public static <T> T fromJsonObject(Class<T> cls, JSONObject data) {

        try {
            T result;

            // Member classes go through createMemberInstance so that non-static inner classes
            // receive an enclosing instance.
            if (cls.isMemberClass()) {
                result = createMemberInstance(cls);
            } else {
                Constructor<T> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                result = constructor.newInstance();
            }
            // The instance exists before this check, so null or empty data still yields an object
            // with its field initializers applied.
            if (data == null || data.length() == 0) {
                return result;
            }
            Field[] fields = fieldCache.get(cls.getName());
            if (fields == null) {
                fields = new Field[0];
                Class<?> mm = cls;
                // Walks from cls up the hierarchy and stops once the next superclass is Object, so
                // Object's fields never enter; only annotated fields are used later.
                while (true) {
                    Field[] cf = mm.getDeclaredFields();
                    if (cf != null && cf.length > 0) {

                        // Grows the array by copying: earlier levels first, then this level's
                        // fields.
                        Field[] current = new Field[fields.length + cf.length];
                        System.arraycopy(fields, 0, current, 0, fields.length);
                        System.arraycopy(cf, 0, current, fields.length, cf.length);
                        fields = current;
                    }
                    mm = mm.getSuperclass();
                    if (mm == Object.class) {
                        break;
                    }
                }
                fieldCache.put(cls.getName(), fields);
            }
            for (Field f : fields) {
                JsonField annotation = f.getAnnotation(JsonField.class);
                if (annotation != null) {
                    f.setAccessible(true);
                    Object object;
                    try {
                        // The current field value is passed as the fallback, so a key absent from
                        // data leaves a default such as mShowTail = true untouched; a null result
                        // also leaves the field as it was.
                        object = readValue(data, f, annotation.key(), f.get(result));
                        if (object != null) {
                            f.set(result, object);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e("yang", "需要一个参数为空的构造函数");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same construction step as fromJsonObject, without filling fields; returns null on any
     * reflection failure.
     */
    public static <T> T createInstance(Class<T> cls) {

        try {
            if (cls.isMemberClass()) {
                return createMemberInstance(cls);
            } else {
                Constructor<T> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e("yang", "需要一个参数为空的构造函数");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Static member classes use their no-argument constructor. Non-static ones call the first
     * declared constructor with a fresh enclosing-class instance, made by Class.newInstance. That
     * requires the enclosing class to have an accessible no-argument constructor, and the first
     * declared constructor to take just that instance.
     */
    @SuppressWarnings("unchecked")
    private static <T> T createMemberInstance(Class<T> cls) throws InstantiationException, IllegalAccessException, SecurityException,
            NoSuchMethodException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException, NoSuchFieldException {

        Class<?> pc = cls.getEnclosingClass();
        int md = cls.getModifiers();
        // Modifiers are checked as text, e.g. "public static" contains "static".
        String modifiers = Modifier.toString(md);

        Logger2.debug("yang", "yang ++++ c name " + pc.getName() + " cls " + cls.getName());

        Constructor<?> constructors[] = cls.getDeclaredConstructors();
        Constructor<?> constructor = constructors[0];
        constructor.setAccessible(true);

        // 非静态内部类的构造函数需要外部类实例作为参数
        if (modifiers.contains("static")) {
            Constructor<T> noArg = cls.getDeclaredConstructor();
            noArg.setAccessible(true);
            return noArg.newInstance();
        } else {
            return (T) constructor.newInstance(pc.newInstance());
        }
    }

    /**
     * For primitives, fieldValue must be the boxed value of exactly that type, because it is cast
     * and used as the default. E.g. a float field holding 0.1f with no "float" key returns 0.1f.
     */
    public static Object readValue(JSONObject jsonObject, Field field, String key, Object fieldValue) {
        String type = field.getType().getName();

        if (type.equals("int")) { // 获取数据类型
            return jsonObject.optInt(key, (int) fieldValue);
        }

        if (type.equals("boolean")) {
            return jsonObject.optBoolean(key, (boolean) fieldValue);
        }

        if (type.equals("double")) {
            return jsonObject.optDouble(key, (double) fieldValue);
        }

        if (type.equals("float")) {
            return (float) jsonObject.optDouble(key, (float) fieldValue);
        }

        if (type.equals("long")) {
            return jsonObject.optLong(key, (long) fieldValue);
        }


        Class<?> superClass = field.getType().getSuperclass();
        // Only types whose direct superclass is WaJSONModel count as nested models; deeper
        // subclasses reach the generic branch at the end.
        if (superClass != null && superClass.getName().equals(WaJSONModel.class.getName())) {
            JSONObject subJson = jsonObject.optJSONObject(key);
            if (subJson == null) {
                try {
                    // A nested object given as a string is parsed too, e.g.
                    // {"m":"{\"tag\":\"a\"}"}. A missing key gives "", the parse fails, and
                    // subJson stays null.
                    subJson = new JSONObject(jsonObject.optString(key));
                } catch (JSONException e) {
                }
            }
            if (subJson == null) {
                // Keeps the existing nested value, or creates a default instance when the field
                // was null.
                return fieldValue == null ? createInstance(field.getType()) : fieldValue;
            }
            return fromJsonObject(field.getType(), subJson);
        }

        if (type.equals(JSONObject.class.getName())) {
            return jsonObject.optJSONObject(key);
        }

        if (type.equals(JSONArray.class.getName())) {
            return jsonObject.optJSONArray(key);
        }

        if (type.equals(String.class.getName())) {
            // isNull is true for a missing key as well as for JSON null; returning null then keeps
            // the field's current value.
            if (jsonObject.isNull(key)) {
                return null;
            }
            return jsonObject.optString(key);
        }

        // Any other type receives the raw value, or null when the key is absent, which keeps the
        // current value.
        return (jsonObject.opt(key));
    }
}
