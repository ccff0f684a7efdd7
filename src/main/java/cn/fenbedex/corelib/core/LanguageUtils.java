package cn.fenbedex.corelib.core;

import android.content.Context;

public class LanguageUtils {

    private static String getLanguage(Context context) {
        // With no appContext the id is 0, and getString(0) throws Resources.NotFoundException.
        return context.getResources().getString(ResourceIds.getStringId("language"));
    }

    public static boolean isEnglish(Context context) {
        String language = getLanguage(context);
        // Case-sensitive: "en" is not English.
        if (language.equals("EN")) {
            return true;
        }
        return false;
    }
}
